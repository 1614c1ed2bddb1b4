package app.battery.measure;

import c.a.a.a.b.a.c_2;
import c.a.a.a.c.h;

/**
 * Process-wide singleton. The receiver also locks on this instance directly, so its monitor guards
 * both sample windows and the counters.
 */
public class BatteryStats {

    public volatile c_2 levelAverage;
    public volatile c_2 currentAverage;
    public volatile int level;
    public volatile int status;
    public volatile long lastChangeTime = 0;
    public volatile int changeCount = 0;

    public static volatile BatteryStats instance = null;

    public synchronized void reset() {

        // Empties both sample windows
        h levelValues = levelAverage.c_4;
        // Each window is locked on its own object as well as on this instance.
        synchronized (levelValues) {

            levelValues.f = 0;
            levelValues.g = 0;
        }
        h currentValues = currentAverage.c_4;
        synchronized (currentValues) {

            currentValues.f = 0;
            currentValues.g = 0;
        }
        changeCount = 0;
        lastChangeTime = 0;
    }

    public synchronized void addCurrentSample(double current) {

        currentAverage.b(current);
    }

    public synchronized double getCurrent() {

        return currentAverage.e();
    }

    public synchronized double getAverageLevel() {

        return Math.floor(levelAverage.e());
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

        levelAverage = new c_2(5);
        currentAverage = new c_2(5);
        // -1 means nothing has been seen yet. The receiver skips the reset on the first status and
        // counts the first level as a change.
        level = -1;
        status = -1;


        // Direct construction fails once the singleton exists, so getInstance is the only way to
        // get an instance.
        if (BatteryStats.instance != null) {

            throw new RuntimeException("Use getInstance() method to get the single instance of this class.");
        }
    }

    public static BatteryStats getInstance() {

        // Double-checked locking. It relies on instance being volatile so a half-built object is
        // never seen.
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
