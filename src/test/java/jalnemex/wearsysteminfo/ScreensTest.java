/*
 * Launches each details screen through its launcher entry and checks the text the screen shows,
 * feeding inputs through Robolectric shadows: memory info, StatFs blocks, sticky battery
 * broadcasts and package names for uids, while CPU figures come from this machine's real /proc.
 * Screens poll on their own threads, so runFor sleeps first and then drains the paused main looper
 * to apply the updates they posted. Every test that keeps a screen running destroys its controller
 * in a finally block, so polling stops even when an assertion fails.
 */
package jalnemex.wearsysteminfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Starts each screen from its launcher entry in the manifest, as a user does; Robolectric plays the
 * device, the real /proc of this machine stands in for the watch's.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

   /**
    * Screens show sizes in units of 1024 × 1024 bytes, so 2048 * MB must read back as "2048.0 MB".
    */
   private static final long MB = 1024 * 1024;

   private final Application app = RuntimeEnvironment.getApplication();

   /**
    * Resolves the screen among this package's launcher activities instead of building it directly,
    * so a screen without a launcher intent filter in the manifest fails here with an
    * AssertionError.
    */
   private <T extends Activity> ActivityController<T> launch(Class<T> screen) {
      Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setPackage(app.getPackageName());
      for (ResolveInfo entry : app.getPackageManager().queryIntentActivities(launcher, 0)) {
         if (entry.activityInfo.name.equals(screen.getName())) {
            launcher.setClassName(app, entry.activityInfo.name);
            // setup() takes the activity through create, start and resume, so the first values are
            // on screen before the test reads them.
            return Robolectric.buildActivity(screen, launcher).setup();
         }
      }
      throw new AssertionError(screen.getSimpleName() + " has no launcher entry");
   }

   /** Lets the screens' polling threads run, then the UI updates they posted. */
   private static void runFor(long millis) throws InterruptedException {
      // Sleep must come before idle: draining the looper first would find nothing posted yet.
      Thread.sleep(millis);
      shadowOf(Looper.getMainLooper()).idle();
   }

   private static String text(Activity activity, int id) {
      return ((TextView) activity.findViewById(id)).getText().toString();
   }

   private static float percent(Activity activity, int id) {
      String text = text(activity, id);
      // Takes the number between the first ':' and the '%', so a text such as "User: 12.5%" yields
      // 12.5.
      return Float.parseFloat(text.substring(text.indexOf(':') + 1, text.indexOf('%')).trim());
   }

   @Test
   public void cpuGraphPageShowsSharesAndFeedsTheGraph() throws Exception {
      ActivityController<CpuDetailsActivity> controller = launch(CpuDetailsActivity.class);
      CpuDetailsActivity activity = controller.get();
      try {
         // The first read is only a baseline: no shares before a second has passed.
         runFor(300);
         // After 300 ms only the baseline snapshot exists, so no share has been written yet.
         assertEquals("", text(activity, R.id.cpu_user));
         // Another 1900 ms, 2200 in all, leaves room for a second snapshot and the shares computed
         // from it.
         runFor(1900);
         float sum = 0;
         for (int id : new int[] {R.id.cpu_user, R.id.cpu_system, R.id.cpu_idle, R.id.cpu_other}) {
            float share = percent(activity, id);
            assertTrue(text(activity, id), share >= 0 && share <= 100);
            sum += share;
         }
         // The four shares are each rounded for display, so their sum may miss 100 by a little;
         // 0.3 allows for that.
         assertEquals(100f, sum, 0.3f);
         // The graph took busy and system samples: it now refuses any other value count.
         GraphView graph = (GraphView) activity.findViewById(R.id.graph);
         try {
            graph.addValues(1f);
            fail("the graph holds no samples");
         } catch (IllegalArgumentException expected) { }
      } finally {
         controller.destroy();
      }
   }

   /** Starts a process of the given app uid on this machine; the tests run as root. */
   private static Process startAppProcess(int uid, String... command) throws Exception {
      // setpriv sets real and effective uid and gid and drops the supplementary groups, so the
      // "Uid:" line of the child's /proc status shows the given uid, which is what
      // ProcessReader.getUid reads.
      String[] setpriv = {"setpriv", "--reuid=" + uid, "--regid=" + uid, "--clear-groups"};
      String[] line = new String[setpriv.length + command.length];
      System.arraycopy(setpriv, 0, line, 0, setpriv.length);
      System.arraycopy(command, 0, line, setpriv.length, command.length);
      return new ProcessBuilder(line).start();
   }

   @Test
   public void cpuProcessesPageListsTheBusiestAppProcessesFirst() throws Exception {
      // Both uids lie in Android's app uid range, which starts at 10000; the shell loop keeps a
      // core busy while sleep spends no CPU time.
      Process busy = startAppProcess(10123, "sh", "-c", "while :; do :; done");
      Process idle = startAppProcess(10124, "sleep", "60");
      // Without these names the package manager would give no name for the uids, and the rows
      // could not be found by name.
      shadowOf(app.getPackageManager()).setNameForUid(10123, "com.example.busy");
      shadowOf(app.getPackageManager()).setNameForUid(10124, "com.example.idle");
      ActivityController<CpuDetailsActivity> controller = launch(CpuDetailsActivity.class);
      CpuDetailsActivity activity = controller.get();
      try {
         runFor(500);
         // Not shown yet: the loading indicator stays.
         assertEquals(View.VISIBLE, activity.findViewById(R.id.processes_loading).getVisibility());
         ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
         // 2500 ms after switching to the processes page gives the list time to take two snapshots
         // and fill.
         runFor(2500);
         assertEquals("Top 5 processes", text(activity, R.id.top_processes_heading));
         assertEquals(View.GONE, activity.findViewById(R.id.processes_loading).getVisibility());
         ListView list = (ListView) activity.findViewById(R.id.processes_list);
         assertEquals(View.VISIBLE, list.getVisibility());
         // Other app-uid processes of this machine (nobody's, say) may be listed after these.
         ListAdapter rows = list.getAdapter();
         Map<String, String> shown = new LinkedHashMap<String, String>();
         for (int i = 0; i < rows.getCount(); i++) {
            View row = rows.getView(i, null, list);
            shown.put(((TextView) row.findViewById(R.id.process_name)).getText().toString(),
                  ((TextView) row.findViewById(R.id.process_cpu_usage)).getText().toString());
         }
         // Rows are sorted by CPU usage, highest first, so the busy loop must be the first key of
         // the insertion-ordered map.
         assertEquals(shown.toString(), "com.example.busy", shown.keySet().iterator().next());
         // Usage is shown as a whole number followed by '%', e.g. "37%"; stripping the '%' leaves
         // a number to parse.
         assertTrue(shown.toString(), Integer.parseInt(shown.get("com.example.busy").replace("%", "")) > 0);
         assertEquals("0%", shown.get("com.example.idle"));
      } finally {
         controller.destroy();
         // Killing the children here keeps the endless loop from running on after the test.
         busy.destroy();
         idle.destroy();
      }
   }

   @Test
   public void memoryScreenShowsTotalAndFreeMemoryEverySecond() throws Exception {
      ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
      info.totalMem = 2048 * MB;
      info.availMem = 512 * MB;
      ActivityManager manager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
      shadowOf(manager).setMemoryInfo(info);
      ActivityController<MemoryDetailsActivity> controller = launch(MemoryDetailsActivity.class);
      MemoryDetailsActivity activity = controller.get();
      try {
         assertEquals("Total: 2048.0 MB", text(activity, R.id.memory_total));
         assertEquals("Free: 512.0 MB", text(activity, R.id.memory_free));
         info.availMem = 300 * MB;
         // The shadow is given the changed object again, so the next poll reads 300 MB as
         // available.
         shadowOf(manager).setMemoryInfo(info);
         // 1200 ms is more than one polling interval, so at least one refresh has run.
         runFor(1200);
         assertEquals("Free: 300.0 MB", text(activity, R.id.memory_free));
      } finally {
         controller.destroy();
      }
   }

   @Test
   public void storageScreenShowsTotalAndFreeInternalStorage() {
      // ShadowStatFs counts blocks of 4096 bytes: 256 make a MB.
      ShadowStatFs.registerStats(Environment.getDataDirectory(), 8192 * 256, 1000 * 256, 900 * 256);
      ActivityController<HddDetailsActivity> controller = launch(HddDetailsActivity.class);
      assertEquals("Total: 8192.0 MB", text(controller.get(), R.id.hdd_total));
      // Free shows the free blocks (1000 * 256), not the third, smaller count of 900 * 256,
      // because getFreeStorage uses StatFs.getFreeBytes.
      assertEquals("Free: 1000.0 MB", text(controller.get(), R.id.hdd_free));
      controller.destroy();
   }

   private Intent battery(int tenthsOfADegree) {
      return new Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_TEMPERATURE, tenthsOfADegree);
   }

   @Test
   public void temperatureScreenFollowsTheBatteryStatus() throws Exception {
      // A sticky broadcast is what registerReceiver with a null receiver returns, so the screen
      // reads 365 tenths as 36.5 °C.
      app.sendStickyBroadcast(battery(365));
      ActivityController<TemperaturDetailsActivity> controller = launch(TemperaturDetailsActivity.class);
      TemperaturDetailsActivity activity = controller.get();
      try {
         assertEquals("36.5 °C", text(activity, R.id.temperatur));
         // The new sticky broadcast replaces the old one, and the next poll reads 402 as 40.2 °C.
         app.sendStickyBroadcast(battery(402));
         runFor(1200);
         assertEquals("40.2 °C", text(activity, R.id.temperatur));
      } finally {
         controller.destroy();
      }
   }
}
