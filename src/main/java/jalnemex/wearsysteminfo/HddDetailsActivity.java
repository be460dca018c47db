/*
 * Shows total and free storage from SystemStats, read once when the activity is created. Each
 * figure is divided by 1024 * 1024 before it is put into its string resource, so 8589934592
 * becomes 8192.
 */
package jalnemex.wearsysteminfo;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class HddDetailsActivity extends Activity {

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_details_hdd);
      
      SystemStats stats = new SystemStats();
      // Primärer Speicher
      TextView hddTotal = (TextView) findViewById(R.id.hdd_total);
      hddTotal.setText(String.format(getText(R.string.hdd_total).toString(),
            stats.getTotalStorage() / (1024f * 1024f)));
      TextView hddFree = (TextView) findViewById(R.id.hdd_free);
      hddFree.setText(String.format(getText(R.string.hdd_free).toString(),
            stats.getFreeStorage() / (1024f * 1024f)));
   }
}
