package app.battery.measure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BatteryStatsTest {

    @Test
    public void windowsKeepTheLatestReadingsUntilReset() {

        BatteryStats.instance = null;
        BatteryStats stats = BatteryStats.getInstance();
        for (int i = 1; i <= 7; i++) stats.levelAverage.addValue(i * 10);
        // Five held: 30 to 70, oldest first.
        assertEquals(5, stats.levelAverage.getN());
        assertEquals(50.0, stats.levelAverage.getMean(), 1e-9);
        assertEquals(30.0, stats.levelAverage.getElement(0), 1e-9);
        assertEquals(70.0, stats.levelAverage.getElement(4), 1e-9);
        stats.addCurrentSample(60);
        stats.addCurrentSample(90);
        assertEquals(75.0, stats.getCurrent(), 1e-9);

        stats.reset();
        assertEquals(0, stats.levelAverage.getN());
        assertEquals(0, stats.currentAverage.getN());
        assertTrue(Double.isNaN(stats.getCurrent()));
        stats.levelAverage.addValue(-350);
        assertEquals(-350.0, stats.getAverageLevel(), 1e-9);
    }
}
