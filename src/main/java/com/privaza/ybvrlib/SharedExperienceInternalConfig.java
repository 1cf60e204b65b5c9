/*
 * Reads five shared-experience settings once at construction through YBVRConfigManager, passing
 * the Constants values as defaults. getConfigString joins them with commas in a fixed order. When
 * every lookup returns its default, the string is "4,0.03,180,5.0,0.9".
 */
package com.privaza.ybvrlib;

public class SharedExperienceInternalConfig {
    public int maxUsersInRoom;
    public float avatarsUpdatePeriod;
    public int maxInactivitySeconds;
    public float invitesUpdatePeriod;
    public float packetMaxAge;

    public SharedExperienceInternalConfig() {
        this.maxUsersInRoom = YBVRConfigManager.getConfigInt("maxUsersInRoom", Constants.DEFAULT_MAX_USERS_IN_ROOM);
        this.avatarsUpdatePeriod = YBVRConfigManager.getConfigFloat("avatarsUpdatePeriod", Constants.DEFAULT_AVATARS_UPDATE_PERIOD);
        this.maxInactivitySeconds = YBVRConfigManager.getConfigInt("maxInactivitySeconds", Constants.DEFAULT_MAX_INACTIVITY_SECONDS);
        this.invitesUpdatePeriod = YBVRConfigManager.getConfigFloat("invitesUpdatePeriod", Constants.DEFAULT_INVITES_UPDATE_PERIOD);
        this.packetMaxAge = YBVRConfigManager.getConfigFloat("packetMaxAge", Constants.DEFAULT_PACKET_MAX_AGE);
    }

    public String getConfigString() {
        return this.maxUsersInRoom + "," + this.avatarsUpdatePeriod + "," + this.maxInactivitySeconds + "," + this.invitesUpdatePeriod + "," + this.packetMaxAge;
    }
}
