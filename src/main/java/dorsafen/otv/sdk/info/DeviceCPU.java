/*
 * Gathers the CPU core count, maximum clock in GHz and NEON/ASIMD support from Linux proc and
 * sysfs files. The constructor only sets defaults of one core, 0 GHz and no NEON. populateInfo
 * must be called to read the files, after which toString and toJSONString report the public
 * fields. /proc/cpuinfo is read once and parsed for several fields. A missing or unreadable file
 * yields empty text, which each parser turns into a fallback value.
 */
package dorsafen.otv.sdk.info;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.IOException;
import java.util.regex.Pattern;

import dorsafen.otv.sdk.OTVLog;

/**
 * @class DeviceCPU class
 * @brief construct Device CPU info
 */
public class DeviceCPU {
    private static final String TAG = "DeviceCPU";
    private static final String DEVICE_CPU_DIR = "/sys/devices/system/cpu/";
    private static final String CPU_INFO_PATH = "/proc/cpuinfo";
    private static final String CPU_MAX_FREQ = "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq";
    /**
     * Read once at class load. i686 needs an exact match, while the x86 check is a substring
     * match, so values such as x86_64 also count.
     */
    private static final boolean OS_ARCH_I_686 = System.getProperty("os.arch").contentEquals("i686");
    private static final boolean OS_ARCH_X_86 = System.getProperty("os.arch").contains("x86");

    public int cores;
    public float frequency; // GHz
    public boolean neon;

    public DeviceCPU() {
        cores = 1;
        frequency = 0.0f;
        neon = false;
    }

    public String toString() {
        StringBuilder infoBuilder = new StringBuilder();

        infoBuilder.append("DeviceCPU : ").append("\n");
        infoBuilder.append("cores : '").append(cores).append("'").append("\n");
        infoBuilder.append("frequency : '").append(frequency).append("'").append("\n");
        infoBuilder.append("neon : '").append(neon).append("'").append("\n");

        return infoBuilder.toString();
    }

    public String toJSONString() {
        StringBuilder infoBuilder = new StringBuilder();

        infoBuilder.append("{");
        // Values are written unquoted, and frequency uses Float's string form, for example 2.016.
        infoBuilder.append("\"cores\":").append(cores).append(",");
        infoBuilder.append("\"frequency\":").append(frequency).append(",");
        infoBuilder.append("\"neon\":").append(neon);
        infoBuilder.append("}");

        return infoBuilder.toString();
    }

    public void populateInfo() {

        String cpuContent = readFile(CPU_INFO_PATH);

        cores = getCpuCores(cpuContent);
        // cpuinfo_max_freq holds an integer such as 2016000, and dividing by 1000000 gives 2.016.
        // A missing or malformed file gives 0 and therefore 0.0.
        frequency = getCpuFrequency(CPU_MAX_FREQ) / 1000000f;
        neon = getCpuNeon(cpuContent);
    }

    private String readFile(String path) {
        File file = new File(path);
        StringBuilder content = new StringBuilder();

        if (file.exists()) {
            try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
                String line;

                while ((line = reader.readLine()) != null) {
                    // Every line, the last one included, ends with a newline. getCPUInfoField
                    // relies on this to find where a value ends.
                    content.append(line).append("\n");
                }
            } catch (IOException e) {
                OTVLog.e(TAG, " io exception-->> " + e.toString() + ", please check... ");
            }
        }
        return content.toString();
    }

    private int getCpuCores(String cpuInfo) {
        int cpuCores = getCpuPhysicalCores(cpuInfo);

        // 0 means the cpu cores field was absent. In that case the count of cpuN entries under the
        // sysfs cpu directory is used.
        if (cpuCores == 0) {
            cpuCores = getCpuLogicCores(DEVICE_CPU_DIR);
        }
        return cpuCores;
    }

    private int getCpuFrequency(String path) {
        int maxFreq = 0;
        String freqStr = readFile(path);

        if (!freqStr.isEmpty()) {
            try {
                // trim drops the newline that readFile appended.
                maxFreq = Integer.parseInt(freqStr.trim());
            } catch (NumberFormatException e) {
                OTVLog.e(TAG, " max frequency format exception, please check...-->> " + freqStr);
                OTVLog.e(TAG, e.getMessage());
            }
        }
        OTVLog.d(TAG, " Frequency -->> " + maxFreq);
        return maxFreq;
    }

    private boolean getCpuNeon(String cpuInfo) {
        OTVLog.v(TAG, "Enter");

        String arch = getCPUInfoField(cpuInfo, "CPU architecture");
        String feature = getCPUInfoField(cpuInfo, "Features");

        boolean neon;
        // On x86 and i686 the result is false in every branch, whatever the architecture field
        // holds. The branches differ only in their log text.
        if (OS_ARCH_I_686 || OS_ARCH_X_86) {
            if (!arch.isEmpty()) {
                if (arch.startsWith("7")) {
                    neon = false ;
                    OTVLog.d(TAG, "Leave with x86 and v7... ");
                } else {
                    neon = false ;
                    OTVLog.d(TAG, "Leave with x86 architecture... ");
                }
            } else {
                neon = false ;
                OTVLog.e(TAG, "Leave with arch info is null ,x86 architecture... ");
            }
        } else {
            if (!arch.isEmpty()) {
                // Requires a non-empty CPU architecture field. The result is then true if the
                // Features value contains neon or asimd anywhere; for example, fp asimd evtstrm
                // gives true.
                neon = feature.contains("neon") || feature.contains("asimd");
                OTVLog.v(TAG, "Leave with  " + neon);
            } else {
                neon = false ;
                OTVLog.e(TAG, "Leave with arch info is null, not x86 architecture... ");
            }
        }
        return neon;
    }

    private String getCPUInfoField(String content, String key) {
        // Tries the tab-separated form first, then the plain colon form. The leading newline
        // anchors the key at a line start, so a key on the very first line of content is not
        // found. Only the first match counts: in "\nFeatures\t: fp asimd\n" the value is fp asimd,
        // ending at the newline that readFile guarantees.
        String keyStr = "\n" + key + "\t: ";
        int startIdx = content.indexOf(keyStr);

        // Not found
        if (startIdx < 0) {
            keyStr = "\n" + key + ": ";
            startIdx = content.indexOf(keyStr);

            if (startIdx < 0) {
                return "";
            }
        }
        startIdx += keyStr.length();
        int endIdx = content.indexOf('\n', startIdx);

        return content.substring(startIdx, endIdx);
    }

    private int getCpuPhysicalCores(String cpuInfo) {
        // Returns the parsed count, or 0 when the field is absent so the caller falls back. It
        // returns 1 when the value does not parse, and since the value is not trimmed, surrounding
        // spaces make it fail to parse.
        int cpuCores = 1;

        String num = getCPUInfoField(cpuInfo, "cpu cores");
        OTVLog.d(TAG, "cpu cores -->> [" + num + "]");

        if (!num.isEmpty()) {
            try {
                cpuCores = Integer.parseInt(num);
            } catch (NumberFormatException e) {
                OTVLog.e(TAG, " error cpu cores format -->> " + num);
                OTVLog.e(TAG, e.getMessage());
                cpuCores = 1;
            }
        } else {
            cpuCores = 0;
        }
        return cpuCores;
    }

    /**
     * Counts the directory entries named cpu followed by digits. If listing fails, listFiles gives
     * null and the resulting exception is caught, returning 1. A readable directory with no
     * matching entries gives 0.
     */
    private int getCpuLogicCores(String filePath) {
        int count = 1;
        class CPUFilter implements FileFilter {

            @Override
            public boolean accept(File pathname) {
                // Only names of cpu followed by digits match, such as cpu0 or cpu12. Entries such
                // as cpufreq and cpuidle are excluded.
                return Pattern.matches("cpu[0-9]+", pathname.getName());
            }
        }
        try {
            CPUFilter cpuFilter = new CPUFilter();
            File dir = new File(filePath);
            File[] files = dir.listFiles(cpuFilter);
            count = files.length;
            OTVLog.d(TAG, "Logic CPU Count: " + files.length);
        } catch (Exception e) {
            OTVLog.e(TAG, "CPU Count: Failed." + e.getMessage());
            count = 1;
        }
        return count;
    }
}
