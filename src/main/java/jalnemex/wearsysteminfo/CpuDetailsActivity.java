/*
 * Shows CPU load on two swipeable pages: a graph of total CPU use and a list of the five app
 * processes using the most CPU. Each fragment's onCreateView starts a background thread that
 * samples SystemStats and posts view changes through runOnUiThread. Each thread keeps looping
 * until onDestroy sets that fragment's stopped flag. Both fragments store the hint from
 * setUserVisibleHint. The graph page skips label and redraw work while hidden, and the process
 * page skips its whole refresh. ProcessInfo keeps the snapshots taken when it is built, and every
 * later reading is measured against them.
 */
package jalnemex.wearsysteminfo;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Process;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class CpuDetailsActivity extends FragmentActivity {

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_details_cpu);
      
      DetailsPagerAdapter adapter = new DetailsPagerAdapter(getSupportFragmentManager());
      adapter.addFragment(new CpuGraphFragment());
      adapter.addFragment(new CpuProcessesFragment());
      ViewPager pager = (ViewPager) findViewById(R.id.pager);
      pager.setAdapter(adapter);
   }
   
   /**
    * Fragment die einen Graphen der CPU-Auslastung darstellt.
    */
   public static class CpuGraphFragment extends Fragment {

      private SystemStats stats;
      private String lastStat;
      private GraphView graph;
      private TextView userLabel, systemLabel, idleLabel, otherLabel;
      /**
       * Read by the polling loop in onCreateView(). Once it is true, the loop ends at its next check, at most
       * one sleep later.
       */
      private volatile boolean stopped = false;
      /**
       * Set by setUserVisibleHint(). When false, samples still reach the graph but the labels are not refreshed and
       * the graph is not redrawn.
       */
      private volatile boolean userVisible = false;

      /**
       * Compares the current total snapshot with the one from the previous call, and posts five
       * percentages derived from the pair. On a fresh fragment lastStat is null, so the first call
       * only stores a baseline and the first point is drawn about one second later.
       */
      private void updateGraph(Activity activity) {
         final String totalStat = stats.readTotalStat();
         if (lastStat != null && totalStat != null) {
            final float busy = stats.cpuBusy(lastStat, totalStat),
                  user = stats.cpuUser(lastStat, totalStat),
                  system = stats.cpuSystem(lastStat, totalStat),
                  idle = stats.cpuIdle(lastStat, totalStat),
                  other = stats.cpuOther(lastStat, totalStat);
            // The values are computed on the calling thread, but the graph and labels are touched
            // only inside this posted Runnable on the UI thread.
            activity.runOnUiThread(new Runnable() {
               @Override
               public void run() {
                  // The order busy, system must match the order of addSeries in onCreateView(): green first,
                  // then red. After the first call, GraphView rejects any other value count.
                  graph.addValues(busy, system);
                  if (userVisible) {
                     userLabel.setText(String.format(activity
                           .getText(R.string.cpu_user).toString(), user));
                     systemLabel.setText(String.format(activity
                           .getText(R.string.cpu_system).toString(), system));
                     idleLabel.setText(String.format(activity
                           .getText(R.string.cpu_idle).toString(), idle));
                     otherLabel.setText(String.format(activity
                           .getText(R.string.cpu_other).toString(), other));
                     graph.invalidate();
                  }
               }
            });
         }
         // A null read is stored as well, so after a failed read the next call also draws nothing
         // and only rebuilds the baseline.
         lastStat = totalStat;
      }
      
      /**
       * Lets the polling thread started in onCreateView() leave its loop.
       */
      @Override public void onDestroy() {
         super.onDestroy();
         stopped = true;
      }

      @Override @SuppressWarnings("javadoc")
      public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
         View layout = inflater.inflate(R.layout.cpu_graph, container, false);
         final Activity activity = getActivity();
         
         // Hole Referenzen auf benötigte Views
         userLabel = (TextView) layout.findViewById(R.id.cpu_user);
         systemLabel = (TextView) layout.findViewById(R.id.cpu_system);
         idleLabel = (TextView) layout.findViewById(R.id.cpu_idle);
         otherLabel = (TextView) layout.findViewById(R.id.cpu_other);
         graph = (GraphView) layout.findViewById(R.id.graph);
         
         // Initiiere Graph
         graph.setGridLines(10, Color.rgb(50, 50, 50));
         // Series index 0 is the busy share (green) and index 1 is the system share (red). The
         // index pairs with the position of the values in addValues.
         graph.addSeries(Color.rgb(0, 255, 0), Color.rgb(0, 127, 0));  // Grün für Auslastung
         graph.addSeries(Color.rgb(255, 0, 0), Color.rgb(127, 0, 0));  // Rot für System
         
         // Erzeuge SystemStats-Objekt
         stats = new SystemStats();
         
         // Runs on the UI thread. It reads the stat once so the polling thread's first sample
         // already has something to compare against.
         updateGraph(activity);

         // The thread sleeps before each sample, so points come about one second apart. A
         // swallowed interrupt only shortens one wait. The thread holds the activity captured
         // above until the loop ends.
         new Thread(new Runnable() {
            @Override
            public void run() {
               while (!stopped) {
                  try {
                     Thread.sleep(1000);
                  } catch (InterruptedException e) { /* ignorieren */ }
                  updateGraph(activity);
               }
            }
         }).start();
         
         return layout;
      }
      
      @Override
      public void setUserVisibleHint(boolean visible) {
         // Called on the UI thread, while the polling thread reads the flag. That is why the field
         // is volatile.
         this.userVisible = visible;
      }
   }
   
   /**
    * Takes one process's stat snapshot and a total stat snapshot together in the constructor.
    * These snapshots are never replaced, so each updateCpuUsage result is an average since this
    * object was created, not since the last update. cpuUsage stays 0 until updateCpuUsage runs.
    */
   private static class ProcessInfo {

      private int pid;
      private String name = null;
      private SystemStats stats = new SystemStats();
      private float cpuUsage;
      private String startProcessStat, startTotalStat;

      ProcessInfo(int pid, String name) {
         this.pid = pid;
         this.name = name;
         startProcessStat = stats.readProcessStat(getPid());
         startTotalStat = stats.readTotalStat();
      }

      @SuppressWarnings("javadoc")
      void updateCpuUsage() {
         String processStat = stats.readProcessStat(getPid());
         String totalStat = stats.readTotalStat();
         
         // -1 marks an unreadable snapshot. With the descending sort it lands below every
         // non-negative share, and the adapter shows it as "-1%".
         if (startProcessStat == null || startTotalStat == null || processStat == null || totalStat == null) {
            cpuUsage = -1f;
         } else {
            // Total jiffies elapsed since construction: each snapshot is split on spaces and
            // summed, then the start sum is subtracted from the current one. For example, 10500 -
            // 10000 gives 500. This is passed with both process snapshots to stats.cpuUsage.
            long activeJiffies = stats.sumJiffies(totalStat.split(" ")) -
                  stats.sumJiffies(startTotalStat.split(" "));
            cpuUsage = stats.cpuUsage(startProcessStat, processStat, activeJiffies);
         }
      }
      
      @SuppressWarnings("javadoc")
      float getCpuUsage() {
         return cpuUsage;
      }
      
      @SuppressWarnings("javadoc")
      int getPid() {
         return pid;
      }
      
      @SuppressWarnings("javadoc")
      String getName() {
         return name;
      }
   }
   
   /**
    * Inflates a new row on every getView call and fills it from the array given at construction.
    * The array index is the list position.
    */
   private static final class ProcessListAdapter extends ArrayAdapter<ProcessInfo> {
      private final Context context;
      private final ProcessInfo[] processes;
      
      ProcessListAdapter(Context context, ProcessInfo[] processes) {
         super(context, R.layout.process_list_item, processes);
         this.context = context;
         this.processes = processes;
      }
      
      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
         LayoutInflater inflater = (LayoutInflater) context
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
         View rowView = inflater.inflate(R.layout.process_list_item, parent, false);
         TextView name = (TextView) rowView.findViewById(R.id.process_name);
         TextView cpuUsage = (TextView) rowView.findViewById(R.id.process_cpu_usage);
         name.setText(processes[position].getName());
         // The share is rounded to whole percent, so 12.6 shows as "13%".
         cpuUsage.setText(String.format(Locale.getDefault(), "%.0f%%", processes[position].getCpuUsage()));
         return rowView;
      }
   }

   public static class CpuProcessesFragment extends Fragment {

      /**
       * Set by onDestroy. The polling thread checks it right after each sleep, so it stops within
       * one wait and skips that pass's refresh.
       */
      private volatile boolean stopped = false;
      /**
       * Ist das Fragment gerade sichtbar?
       */
      private volatile boolean userVisible = false;
      
      /**
       * While hidden it does nothing, not even read /proc, so the shares are only refreshed while
       * the page is shown. The sort reorders the shared processInfos list in place. The list is
       * touched only here, first from the UI thread and then from the polling thread.
       */
      private void refreshProcesses(List<ProcessInfo> processInfos, final Activity activity,
            final View layout, final Context context) {
         if (userVisible) {
            for (ProcessInfo info : processInfos) {
               info.updateCpuUsage();
            }
            Collections.sort(processInfos, new Comparator<ProcessInfo>() {
               @Override
               public int compare(ProcessInfo info1, ProcessInfo info2) {
                  // The arguments are swapped so the sort is descending, putting the highest share
                  // first.
                  return Float.compare(info2.getCpuUsage(), info1.getCpuUsage());
               }
            });
            // Must match maxTopProcesses in onCreateView(), which the heading shows.
            int numTopProcesses = 5;
            // Takes at most five entries: 3 processes give 3 rows, and 12 give 5. toArray copies
            // them into a new array, so later re-sorts on the polling thread don't change the rows
            // being shown.
            final ProcessInfo[] top = processInfos.subList(0, Math.min(numTopProcesses, processInfos.size())).toArray(new ProcessInfo[0]);
            activity.runOnUiThread(new Runnable() {
               @Override
               public void run() {
                  ListView processList = (ListView) layout.findViewById(R.id.processes_list);
                  ArrayAdapter<ProcessInfo> adapter = new ProcessListAdapter(context, top);
                  processList.setAdapter(adapter);
                  adapter.notifyDataSetChanged();
                  // Only the first posted refresh finds the loading view visible and swaps it for
                  // the list. Later posts only replace the adapter.
                  if (layout.findViewById(R.id.processes_loading).getVisibility() == View.VISIBLE) {
                     // Lade-Animation ausblenden, wenn noch sichtbar.
                     layout.findViewById(R.id.processes_loading).setVisibility(View.GONE);
                     layout.findViewById(R.id.processes_list).setVisibility(View.VISIBLE);
                  }
               }
            });
         }
      }
      
      @Override
      public void onDestroy() {
         super.onDestroy();
         stopped = true;
      }

      @Override @SuppressWarnings("javadoc")
      public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
         View layout = inflater.inflate(R.layout.cpu_processes, container, false);
         
         // Hole Referenzen auf benötigte Views
         final Activity activity = getActivity();
         final Context context = getActivity().getApplicationContext();
         TextView topProcessesHeading = (TextView) layout.findViewById(R.id.top_processes_heading);
         int maxTopProcesses = 5;
         topProcessesHeading.setText(String.format(activity
               .getText(R.string.cpu_top_processes).toString(), maxTopProcesses));
         
         // Hole alle laufenden Prozesse
         final List<ProcessInfo> processInfos = new LinkedList<ProcessInfo>();
         PackageManager pm = context.getPackageManager();
         ProcessReader reader = ProcessReader.getInstance();
         // Each directory under /proc whose name is all digits is treated as a pid. The list is
         // built once here, so processes that start later are never added and ended ones are kept.
         for (File f : new File("/proc/").listFiles()) {
            if (f.isDirectory()) {
               String dirName = f.getName();
               if (TextUtils.isDigitsOnly(dirName)) {
                  int pid = Integer.parseInt(dirName);
                  int uid = reader.getUid(pid);
                  // Nur Prozesse von Apps berücksichtigen
                  if (Process.FIRST_APPLICATION_UID <= uid && uid < 65536) {
                     processInfos.add(new ProcessInfo(pid, reader.getProcessName(uid, pm)));
                  }
               }
            }
         }
         
         // This does work only if the visibility hint is already true. Otherwise the list first
         // appears from the thread's first pass.
         refreshProcesses(processInfos, activity, layout, context);
         
         // Lade regelmäßig CPU-Usage nach
         new Thread(new Runnable() {
            @Override
            public void run() {
               // The first pass comes after 300 ms so the list shows up quickly. Every pass after
               // that waits 2000 ms.
               long timeout = 300;
               while (true) {
                  try {
                     Thread.sleep(timeout);
                  } catch (InterruptedException e) { /* ignorieren */ }
                  if (stopped) {
                     break;
                  }
                  refreshProcesses(processInfos, activity, layout, context);
                  timeout = 2000;
               }
            }
         }).start();

         return layout;
      }
      
      @Override
      public void setUserVisibleHint(boolean visible) {
         this.userVisible = visible;
      }
   }
}
