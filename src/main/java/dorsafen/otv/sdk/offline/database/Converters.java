/*
 * Lets Room store OTVDownloadState as an integer column: fromOTVDownloadState writes
 * state.getValue(), and intToOTVDownloadState maps a stored integer back through fromValue.
 */
package dorsafen.otv.sdk.offline.database;

import androidx.room.TypeConverter;

import dorsafen.otv.sdk.offline.OTVDownloadState;

class Converters {

    private Converters(){

    }

    @TypeConverter
    public static int fromOTVDownloadState(OTVDownloadState state) {
        return state.getValue();
    }

    @TypeConverter
    public static OTVDownloadState intToOTVDownloadState(int ordinal) {
        return OTVDownloadState.fromValue(ordinal);
    }
}
