// Stand-in for ExoPlayer 2 (vendor fork of 2.13): constants, with the library's values (UUIDs go to android.media.MediaDrm).
package com.google.android.exoplayer2;

import java.util.UUID;

public final class C {
    private C() {}

    public static final long TIME_UNSET = Long.MIN_VALUE + 1;
    public static final int LENGTH_UNSET = -1;
    public static final int RESULT_END_OF_INPUT = -1;
    public static final int INDEX_UNSET = -1;

    public static final int FORMAT_HANDLED = 4;

    public static final int TRACK_TYPE_UNKNOWN = -1;
    public static final int TRACK_TYPE_DEFAULT = 0;
    public static final int TRACK_TYPE_AUDIO = 1;
    public static final int TRACK_TYPE_VIDEO = 2;
    public static final int TRACK_TYPE_TEXT = 3;
    /** Track types of an application's own start here (the fork types DASH image sets CUSTOM_BASE + 1). */
    public static final int TRACK_TYPE_CUSTOM_BASE = 10000;

    public static final int DATA_TYPE_MEDIA = 1;
    public static final int DATA_TYPE_DRM = 3;
    public static final int DATA_TYPE_MANIFEST = 4;

    public static final int SELECTION_FLAG_DEFAULT = 1;
    public static final int SELECTION_FLAG_FORCED = 1 << 1;
    public static final int SELECTION_FLAG_AUTOSELECT = 1 << 2;

    public static final int ROLE_FLAG_DESCRIBES_VIDEO = 1 << 9;
    public static final int ROLE_FLAG_DESCRIBES_MUSIC_AND_SOUND = 1 << 10;
    public static final int ROLE_FLAG_TRANSCRIBES_DIALOG = 1 << 12;
    public static final int ROLE_FLAG_EASY_TO_READ = 1 << 13;
    public static final int ROLE_FLAG_TRICK_PLAY = 1 << 14;

    public static final UUID UUID_NIL = new UUID(0L, 0L);
    public static final UUID COMMON_PSSH_UUID = UUID.fromString("1077efec-c0b2-4d02-ace3-3c1e52e2fb4b");
    public static final UUID CLEARKEY_UUID = UUID.fromString("e2719d58-a985-b3c9-781a-b030af78d30e");
    public static final UUID WIDEVINE_UUID = UUID.fromString("edef8ba9-79d6-4ace-a3c8-27dcd51d21ed");
    public static final UUID PLAYREADY_UUID = UUID.fromString("9a04f079-9840-4286-ab92-e65be0885f95");
}
