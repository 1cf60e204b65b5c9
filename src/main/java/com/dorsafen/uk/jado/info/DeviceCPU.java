package com.dorsafen.uk.jado.info;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.IOException;
import java.util.regex.Pattern;

/**
 *  Class for getting device CPU information
 */
public class DeviceCPU {

    private static final String TAG = "DeviceCPU";

    /**
     * Device CPU information
     */
    public int cores = 1;
    /**
     * Maximum frequency in GHz after populateInfo. It stays 0.0 when the max-frequency file is
     * missing or unparsable.
     */
    public float frequency = 0.0f;
    public boolean neon = false;

    /**
     * CPU information path for Physical cores
     */
    private String mCpuInfoPath = "/proc/cpuinfo";

    /**
     * CPU max frequency file path
     */
    private String mCpuMaxFrequency = "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq";

    /**
     * CPU system devices directory path
     */
    private String mSysDevicesCpuDir = "/sys/devices/system/cpu/";

    /**
     * OS_arch flags
     */
    private boolean mOS_ARCH_i686 = System.getProperty("os.arch").contentEquals("i686");
    /**
     * contains("x86") matches both "x86" and "x86_64".
     */
    private boolean mOS_ARCH_x86 = System.getProperty("os.arch").contains("x86");

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("DeviceCPU : \n");

        stringBuilder.append("cores : '")
                .append(this.cores)
                .append("'\n");

        stringBuilder.append("frequency : '")
                .append(this.frequency)
                .append("'\n");

        stringBuilder.append("neon : '")
                .append(this.neon)
                .append("'\n");

        return stringBuilder.toString();
    }

    /*
     * Returns the json string
     {
     "cores":"cores number",
     "frequency":"device frequency as a float",
     "neon":"boolean"
     }
     */
    public String toJSONString() {
        // Numbers and the boolean are written unquoted, unlike the quoted placeholders in the
        // comment above.
        return "{"
                + "\"cores\":" + this.cores + ","
                + "\"frequency\":" + this.frequency + ","
                + "\"neon\":" + this.neon
                + "}";
    }

    /*
     * Fetch cpu info from the text file and
     * store it in the member fields
     */
    public void populateInfo() {
        String content = readFile(mCpuInfoPath);
        cores = getCpuCores(content);
        // cpuinfo_max_freq is in kHz, so dividing by 1,000,000 gives GHz. For example, 1800000
        // becomes 1.8.
        frequency = getCpuFrequency(mCpuMaxFrequency) / 1000000.0f;
        neon = getCpuNeon(content);
    }

    /**
     * Read the contents of the file root in the system as string.
     *
     * @param path the path of file to be read.
     * @return     the contents of the file as string.
     */
    private String readFile(String path) {
        // A missing file gives "", and a read error keeps the lines read so far. The result is
        // never null.
        String result = "";

        File file = new File(path);
        if (file.exists()) {
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new FileReader(new File(path)));
                String line;
                while ((line = reader.readLine()) != null) {
                    // Every line, including the last, ends with "\n". getCPUInfoField relies on
                    // this to find where a field value ends.
                    result += line + "\n";
                }
            } catch (IOException e) {
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                    }
                }
            }
        }

        return result;
    }

    private int getCpuCores(String fileContent) {
        // The "cpu cores" field is present only on some kernels. When it is absent, the count
        // falls back to cpuN directories.
        int cores = getCpuPhysicalCores(fileContent);
        if (cores == 0)
            cores = getCpuLogicCores(mSysDevicesCpuDir);

        return cores;
    }

    /**
     * Get the CPU max allowed frequency
     *
     * @param fileContent  path of the CPU max frequency file.
     * @return right cpu frequency .
     */
    private int getCpuFrequency(String fileContent) {
        int frequency = 0;
        String value = readFile(fileContent);
        if (value != null && !value.isEmpty()) {
            try {
                // trim removes the trailing newline added by readFile.
                frequency = Integer.parseInt(value.trim());
            } catch (NumberFormatException e) {
            }
        }

        return frequency;
    }

    private boolean getCpuNeon(String fileContent) {
        String arch = getCPUInfoField(fileContent, "CPU architecture");
        String features = getCPUInfoField(fileContent, "Features");

        // x86 builds always report false, whatever /proc/cpuinfo says.
        if (mOS_ARCH_i686 || mOS_ARCH_x86) {
            // It's running on simulator; NEON is not reported
            return false;
        } else {
            // It's running on real device, and need to check if the device (as CPU) supports Neon instructions

            if (arch == null) {
                return false;
            } else {
                // Case-sensitive substring test on the Features line.
                return features.contains("neon") || features.contains("asimd");
            }
        }
    }

    private String getCPUInfoField(String fileContent, String field) {
        // The prefix starts with "\n", so a field matches only at the start of a line, and the
        // first line of the file can never match. The "\t: " form is tried first, then ": ".
        String prefix = "\n" + field + "\t: ";

        int start = fileContent.indexOf(prefix);
        if (start < 0) {
            // '\t' not found, try ':'
            prefix = "\n" + field + ": ";
            start = fileContent.indexOf(prefix);
            if (start < 0) {
                // no such field
                return "";
            }
        }

        start += prefix.length();
        // Because readFile ends every line with "\n", end is always found after a match.
        int end = fileContent.indexOf("\n", start);

        return fileContent.substring(start, end);
    }

    /**
     * Get Physical Cores of CPU
     *
     * @param fileContent  CPU file content.
     * @return right Physical Cores number.
     */
    private int getCpuPhysicalCores(String fileContent) {
        int cores = 0;

        String value = getCPUInfoField(fileContent, "cpu cores");
        if (value != null && !value.isEmpty()) {
            // If the field is present but not numeric, the result is 1 and the directory count is
            // not used.
            cores = 1;
            try {
                cores = Integer.parseInt(value);
            } catch (NumberFormatException e) {
            }
        }

        return cores;
    }

    /**
     * Get Logical Cores of CPU
     *
     * @param directory  directory of the CPU logical cores
     * @return right Logical Cores number.
     */
    private int getCpuLogicCores(String directory) {
        // Falls back to 1 if the listing fails, such as when listFiles returns null.
        int cores = 1;
        try {
            File dir = new File(directory);
            File[] files = dir.listFiles(new CpuFilter());
            cores = files.length;
        } catch (Exception e) {
        }

        return cores;
    }

    /**
     * Internal class for filtering CPU information readings
     */
    class CpuFilter implements FileFilter {
        @Override
        public boolean accept(File pathname) {
            // Matches cpu followed by digits, such as cpu0 or cpu12, while cpufreq and cpuidle do
            // not.
            if(Pattern.matches("cpu[0-9]+", pathname.getName())) {
                return true;
            }
            return false;
        }
    }
}
