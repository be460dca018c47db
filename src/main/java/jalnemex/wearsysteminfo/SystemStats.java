package jalnemex.wearsysteminfo;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.StatFs;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * Reads the device's figures. CPU shares are in percent, 0 to 100, of the jiffies spent between two
 * snapshots of /proc/stat; memory and storage are in bytes.
 */
public class SystemStats {

   // Columns of a cpu line after the label "cpu". guest and guest_nice follow steal, but user and
   // nice already hold them, so they are not counted.
   private static final int USER = 0, NICE = 1, SYSTEM = 2, IDLE = 3, IOWAIT = 4, IRQ = 5,
         SOFTIRQ = 6, STEAL = 7, COUNTED = 8;

   /**
    * The first line of /proc/stat, "cpu  user nice system idle …" (two spaces after "cpu"), or null
    * when it cannot be read.
    */
   public String readTotalStat() {
      return readLine("/proc/stat");
   }

   /**
    * The line of /proc/[pid]/stat, or null when the process is gone.
    */
   public String readProcessStat(int pid) {
      return readLine("/proc/" + pid + "/stat");
   }

   private String readLine(String path) {
      try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
         return reader.readLine();
      } catch (IOException e) {
         return null;
      }
   }

   /**
    * The jiffies of a cpu line split at single spaces: its label and empty fields are skipped.
    */
   private long[] jiffies(String[] fields) {
      long[] values = new long[COUNTED];
      int column = 0;
      for (int i = 1; i < fields.length && column < COUNTED; i++) {
         if (!fields[i].isEmpty()) {
            values[column++] = Long.parseLong(fields[i]);
         }
      }
      return values;
   }

   public long sumJiffies(String[] fields) {
      long sum = 0;
      for (long value : jiffies(fields)) {
         sum += value;
      }
      return sum;
   }

   /**
    * Share of the jiffies in the given columns between the two snapshots, or -1 when no time has
    * passed between them.
    */
   private float share(String previous, String current, int... columns) {
      String[] before = previous.split(" "), after = current.split(" ");
      long total = sumJiffies(after) - sumJiffies(before);
      if (total <= 0) {
         return -1f;
      }
      long[] start = jiffies(before), end = jiffies(after);
      long spent = 0;
      for (int column : columns) {
         spent += end[column] - start[column];
      }
      return 100f * spent / total;
   }

   /** Everything but idle. */
   public float cpuBusy(String previous, String current) {
      return share(previous, current, USER, NICE, SYSTEM, IOWAIT, IRQ, SOFTIRQ, STEAL);
   }

   public float cpuUser(String previous, String current) {
      return share(previous, current, USER);
   }

   public float cpuSystem(String previous, String current) {
      return share(previous, current, SYSTEM);
   }

   public float cpuIdle(String previous, String current) {
      return share(previous, current, IDLE);
   }

   /** nice, iowait, irq, softirq and steal: what user, system and idle leave to 100. */
   public float cpuOther(String previous, String current) {
      return share(previous, current, NICE, IOWAIT, IRQ, SOFTIRQ, STEAL);
   }

   /**
    * The process's CPU time (utime + stime) between the two stat lines, in percent of
    * activeJiffies, or -1 when no time has passed.
    */
   public float cpuUsage(String startProcessStat, String processStat, long activeJiffies) {
      if (activeJiffies <= 0) {
         return -1f;
      }
      return 100f * (processJiffies(processStat) - processJiffies(startProcessStat)) / activeJiffies;
   }

   /**
    * utime + stime, fields 14 and 15 of the stat line. The name before them stands in parentheses
    * and may hold spaces and parentheses itself, so counting starts after the last ')'.
    */
   private long processJiffies(String processStat) {
      String[] fields = processStat.substring(processStat.lastIndexOf(')') + 2).split(" ");
      // fields[0] is field 3, the state.
      return Long.parseLong(fields[11]) + Long.parseLong(fields[12]);
   }

   public long getTotalMemory(Context context) {
      return memoryInfo(context).totalMem;
   }

   public long getFreeMemory(Context context) {
      return memoryInfo(context).availMem;
   }

   private ActivityManager.MemoryInfo memoryInfo(Context context) {
      ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
      ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(info);
      return info;
   }

   public long getTotalStorage() {
      return new StatFs(Environment.getDataDirectory().getPath()).getTotalBytes();
   }

   public long getFreeStorage() {
      return new StatFs(Environment.getDataDirectory().getPath()).getFreeBytes();
   }

   /**
    * Degrees Celsius from the battery's sticky status broadcast, which gives tenths of a degree.
    */
   public float readTemperature(Context context) {
      Intent battery = context.registerReceiver(null,
            new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
      return battery.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10f;
   }
}
