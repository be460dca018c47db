/*
 * Shows total and free memory from SystemStats and refreshes it about once per second. A
 * background thread posts updateMemoryInfo to the UI thread and then sleeps. It loops until
 * onDestroy sets the volatile stopped flag, which the thread checks before each post.
 */
package jalnemex.wearsysteminfo;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class MemoryDetailsActivity extends Activity {

   private volatile boolean stopped = false;

   /**
    * Must run on the UI thread because it sets the TextViews. Both figures are divided by 1024 *
    * 1024 before formatting.
    */
   private void updateMemoryInfo() {
      SystemStats stats = new SystemStats();
      // Speicher
      TextView memoryTotal = (TextView) findViewById(R.id.memory_total);
      memoryTotal.setText(String.format(getText(R.string.mem_total).toString(),
            stats.getTotalMemory(this) / (1024f * 1024f)));

      TextView memoryFree = (TextView) findViewById(R.id.memory_free);
      memoryFree.setText(String.format(getText(R.string.mem_free).toString(),
            stats.getFreeMemory(this) / (1024f * 1024f)));
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_details_memory);

      new Thread(new Runnable() {
         @Override
         public void run() {
            while (!stopped) {
               runOnUiThread(new Runnable() {

                  @Override
                  public void run() {
                     updateMemoryInfo();
                  }
               });
               try {
                  Thread.sleep(1000);
               } catch (InterruptedException e) { /* ignorieren */ }
            }
         }
      }).start();

      // Fills the views right away. The thread also posts an update immediately, before its first
      // sleep, so the first refresh happens twice.
      updateMemoryInfo();
   }

   @Override
   protected void onDestroy() {
      super.onDestroy();
      stopped = true;
   }
}
