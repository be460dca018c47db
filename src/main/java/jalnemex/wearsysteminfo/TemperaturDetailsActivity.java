/*
 * Shows the temperature reported by SystemStats and refreshes it about once per second. A
 * background thread posts updateTemperature to the UI thread and sleeps one second between posts.
 * It stops once onDestroy sets the volatile stopped flag.
 */
package jalnemex.wearsysteminfo;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

public class TemperaturDetailsActivity extends Activity {

   private volatile boolean stopped = false;

   /**
    * Must run on the UI thread. Callers pass the activity itself as the context for
    * readTemperature.
    */
   private void updateTemperature(Context context) {
      SystemStats stats = new SystemStats();
      TextView temperature = (TextView) findViewById(R.id.temperatur);
      temperature.setText(String.format(getText(R.string.temperatur).toString(),
         stats.readTemperature(context)));
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_details_temperatur);

      new Thread(new Runnable() {
         @Override
         public void run() {
            while (!stopped) {
               runOnUiThread(new Runnable() {

                  @Override
                  public void run() {
                     updateTemperature(TemperaturDetailsActivity.this);
                  }
               });
               try {
                  Thread.sleep(1000);
               } catch (InterruptedException e) { /* ignorieren */ }
            }
         }
      }).start();

      // Fills the view at once. The thread's first post, made before its first sleep, repeats
      // this.
      updateTemperature(this);
   }

   @Override
   protected void onDestroy() {
      super.onDestroy();
      stopped = true;
   }
}
