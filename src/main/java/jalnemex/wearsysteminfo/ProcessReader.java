package jalnemex.wearsysteminfo;

import android.content.pm.PackageManager;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * Finds out whom a running process belongs to.
 */
public class ProcessReader {

   private static final ProcessReader INSTANCE = new ProcessReader();

   public static ProcessReader getInstance() {
      return INSTANCE;
   }

   /**
    * The real uid from the "Uid:" line of /proc/<pid>/status, or -1 when the process is gone.
    */
   public int getUid(int pid) {
      try (BufferedReader reader = new BufferedReader(new FileReader("/proc/" + pid + "/status"))) {
         String line;
         while ((line = reader.readLine()) != null) {
            if (line.startsWith("Uid:")) {
               return Integer.parseInt(line.substring(4).trim().split("\\s+")[0]);
            }
         }
      } catch (IOException e) { /* Prozess beendet */ }
      return -1;
   }

   /**
    * The name the package manager gives the uid: the package name, or a shared user id.
    */
   public String getProcessName(int uid, PackageManager pm) {
      return pm.getNameForUid(uid);
   }
}
