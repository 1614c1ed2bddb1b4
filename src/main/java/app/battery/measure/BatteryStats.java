/*
 * Holds the battery measurements shared by the receiver's update tasks: rolling five-value windows
 * of current readings and of seconds per percent, the last seen level and status, and the
 * level-change bookkeeping. getInstance creates the single instance, and the constructor refuses a
 * second one. The accessors synchronize on the instance, and callers that touch the windows or
 * counters directly lock the same object.
 */
package app.battery.measure;

import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics;

public class BatteryStats {

    public volatile DescriptiveStatistics currentAverage;
    public volatile DescriptiveStatistics secondsPerPercentAverage;
    public volatile int level;
    public volatile int status;
    /**
     * Elapsed-realtime seconds of the last level change being timed; it is set when the change
     * count reaches two and after each later sample, and reset clears it to 0.
     */
    public volatile long lastChangeTime = 0;
    public volatile int changeCount = 0;

    public static volatile BatteryStats instance = null;

    public synchronized void reset() {

        // Empties both sample windows
        currentAverage.clear();
        secondsPerPercentAverage.clear();
        changeCount = 0;
        lastChangeTime = 0;
    }

    public synchronized void addSecondsPerPercentSample(double seconds) {

        secondsPerPercentAverage.addValue(seconds);
    }

    public synchronized double getSecondsPerPercent() {

        return secondsPerPercentAverage.getMean();
    }

    public synchronized double getCurrent() {

        // Floors the mean of up to the last five readings, e.g. 101.2, 99.8 and 100.6 average
        // 100.53 and give 100; with no readings the mean is NaN.
        return Math.floor(currentAverage.getMean());
    }

    public synchronized int getLevel() {

        return level;
    }

    public synchronized void setLevel(int level) {

        this.level = level;
    }

    public synchronized int getChangeCount() {

        return changeCount;
    }

    public synchronized long getLastChangeTime() {

        return lastChangeTime;
    }

    public synchronized void setLastChangeTime(long lastChangeTime) {

        this.lastChangeTime = lastChangeTime;
    }

    public synchronized int getStatus() {

        return status;
    }

    public BatteryStats() {

        currentAverage = new DescriptiveStatistics(5);
        secondsPerPercentAverage = new DescriptiveStatistics(5);
        // -1 marks level and status as not yet received, so the first real value always differs.
        level = -1;
        status = -1;


        if (BatteryStats.instance != null) {

            throw new RuntimeException("Use getInstance() method to get the single instance of this class.");
        }
    }

    public static BatteryStats getInstance() {

        if (BatteryStats.instance == null) {

            synchronized (BatteryStats.class) {

                if (BatteryStats.instance == null) {

                    BatteryStats.instance = new BatteryStats();
                }
            }
        }

        return BatteryStats.instance;
    }
}
