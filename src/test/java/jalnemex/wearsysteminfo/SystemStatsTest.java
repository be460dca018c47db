/*
 * Checks SystemStats' arithmetic on fixed /proc lines, with deltas chosen so the expected
 * percentages are whole numbers, and checks that a missing process yields null.
 */
package jalnemex.wearsysteminfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class SystemStatsTest {

   private final SystemStats stats = new SystemStats();

   @Test
   public void cpuSharesOfTheTimeBetweenTwoSnapshots() {
      // user nice system idle iowait irq softirq steal guest guest_nice; guest is part of user.
      String previous = "cpu  1000 100 500 8000 50 10 20 0 300 0";
      String current = "cpu  1040 110 520 8020 55 12 23 0 330 0";
      // Deltas: user 40, nice 10, system 20, idle 20, iowait 5, irq 2, softirq 3, steal 0, sum
      // 100; guest's 30 lies past the eight counted columns.
      assertEquals(100, stats.sumJiffies(current.split(" ")) - stats.sumJiffies(previous.split(" ")));
      assertEquals(40f, stats.cpuUser(previous, current), 0.001f);
      assertEquals(20f, stats.cpuSystem(previous, current), 0.001f);
      assertEquals(20f, stats.cpuIdle(previous, current), 0.001f);
      // nice 10 + iowait 5 + irq 2 + softirq 3 + steal 0 = 20.
      assertEquals(20f, stats.cpuOther(previous, current), 0.001f);
      assertEquals(80f, stats.cpuBusy(previous, current), 0.001f);
      // No time between the snapshots: the share is unknown.
      assertEquals(-1f, stats.cpuUser(current, current), 0f);
   }

   @Test
   public void processUsageCountsUserAndSystemTimePastAnOddName() {
      String start = "4242 (my (app) x) S 1 4242 4242 0 -1 4194560 80 0 0 0 30 10 0 0 20 0 1 0 500";
      String now = "4242 (my (app) x) R 1 4242 4242 0 -1 4194560 95 0 0 0 50 20 0 0 20 0 1 0 500";
      // After the last ')', "S" is index 0 and utime, stime are indices 11 and 12: 30 + 10 = 40
      // before, 50 + 20 = 70 now, and 30 of 60 jiffies is 50%.
      assertEquals(50f, stats.cpuUsage(start, now, 60), 0.001f);
   }

   @Test
   public void processStatOfAGoneProcessIsNull() {
      // No process has pid Integer.MAX_VALUE, so opening the file fails and readLine returns null.
      assertNull(stats.readProcessStat(Integer.MAX_VALUE));
   }
}
