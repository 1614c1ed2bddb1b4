/*
 * Checks the shared BatteryStats windows: the current window averages only its five newest
 * readings, the seconds-per-percent window averages its samples, and reset empties both so that a
 * new reading stands alone.
 */
package app.battery.measure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BatteryStatsTest {

    @Test
    public void windowsKeepTheLatestReadingsUntilReset() {

        // getInstance hands back the one shared object, so clearing it first gives this test empty
        // windows whatever ran before it.
        BatteryStats.instance = null;
        BatteryStats stats = BatteryStats.getInstance();
        for (int i = 1; i <= 7; i++) stats.currentAverage.addValue(i * 10);
        // Five held: 30 to 70, oldest first.
        assertEquals(5, stats.currentAverage.getN());
        // Mean of the five held values: (30 + 40 + 50 + 60 + 70) / 5 = 50.
        assertEquals(50.0, stats.currentAverage.getMean(), 1e-9);
        assertEquals(30.0, stats.currentAverage.getElement(0), 1e-9);
        assertEquals(70.0, stats.currentAverage.getElement(4), 1e-9);
        stats.addSecondsPerPercentSample(60);
        stats.addSecondsPerPercentSample(90);
        // Two samples average to (60 + 90) / 2 = 75 seconds per percent.
        assertEquals(75.0, stats.getSecondsPerPercent(), 1e-9);

        stats.reset();
        assertEquals(0, stats.currentAverage.getN());
        assertEquals(0, stats.secondsPerPercentAverage.getN());
        // An empty window has no mean, so the estimate reads as NaN rather than 0.
        assertTrue(Double.isNaN(stats.getSecondsPerPercent()));
        stats.currentAverage.addValue(-350);
        assertEquals(-350.0, stats.getCurrent(), 1e-9);
    }
}
