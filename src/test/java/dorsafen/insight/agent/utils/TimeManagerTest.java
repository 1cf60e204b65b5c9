package dorsafen.insight.agent.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TimeManagerTest {
    private final TimeManager time = new TimeManager();

    /** Real time passes: the pauses are long, so that what is measured is clear of the sleeps' slack. */
    @Test
    public void viewTimeLeavesOutPauses() throws Exception {
        time.startViewTime();
        Thread.sleep(100);
        time.pauseViewTime();
        Thread.sleep(1000);
        double viewed = time.getAccumulatedViewTime();
        assertTrue("viewed " + viewed, viewed >= 100 && viewed < 600);
        time.resumeViewTime();
        Thread.sleep(100);
        viewed = time.getAccumulatedViewTime();
        assertTrue("viewed " + viewed, viewed >= 200 && viewed < 1000);
        time.startViewTime();
        assertTrue(time.getAccumulatedViewTime() < 100);
    }

    @Test
    public void bufferingAndSeekTimeCountOnlyWhatStartedAndStopped() {
        time.setBufferingTimeStart(1000);
        time.setBufferingTimeStop(1700);
        time.setBufferingTimeStop(2000);
        assertEquals(700, time.getBufferingTime());
        time.resetBufferingTime();
        assertEquals(0, time.getBufferingTime());

        // the player tells of a buffering end at every READY, also without a start before it
        time.setSeekTimeStop(100);
        time.setSeekTimeStart(200);
        time.setSeekTimeStop(600);
        assertEquals(400, time.getSeekTime());
    }
}
