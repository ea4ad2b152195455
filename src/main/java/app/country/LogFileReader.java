/*
 * Collects the text of log files in the app's crash directory into a map keyed by absolute path,
 * and deletes single log files by path. readLogs adds to the contents field on every call without
 * clearing it. Entries from earlier calls therefore stay in the returned map, including those for
 * files since removed with deleteLog.
 */
package app.country;

import com.zendatec.sweetalk.activity.APP;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

public class LogFileReader {
	
	public Map<String, String> contents = new HashMap<>();

	public Map<String, String> readLogs() {
        File crashDir = APP.getInstance().getCrashDir();
        File[] files = crashDir.listFiles();
        // listFiles returns null when the directory is missing or unreadable, and the current map
        // is then returned unchanged.
        if (null != files) {
            for (File file : files) {
                // indexOf > 0 needs ".log" somewhere after the first character: "a.log" and
                // "a.log.1" match, but ".log" does not.
                if (file.exists() && file.isFile() && file.getName().indexOf(".log") > 0) {
                    StringBuilder fileContent = null;
                    try {
                        FileInputStream is = new FileInputStream(file);
                        try {
                            InputStreamReader reader = new InputStreamReader(is);
                            BufferedReader bufferedReader = new BufferedReader(reader);
                            String lineStr = null;
                            // The builder is created before reading starts, so a read error
                            // partway through still stores the lines read so far. Only a failure
                            // to open the file leaves it null and skips the file.
                            fileContent = new StringBuilder();
                            while ((lineStr = bufferedReader.readLine()) != null) {
                                // Each line gets a trailing newline, so a file without a final
                                // newline gains one.
                                fileContent.append(lineStr + "\n");
                            }
                            bufferedReader.close();
                        } catch (Exception e) {

                        } finally {
                            try {
                                is.close();
                            } catch (IOException e) {
                            }
                        }
                    } catch (Exception e) {

                    }
                    if (null != fileContent) contents.put(file.getAbsolutePath(), fileContent.toString());
                }
            }
        }

		return contents;
	}
	
	/**
	 * Removes only an existing regular file. The delete result is not checked, and contents keeps
	 * the entry for that path.
	 */
	public void deleteLog(String path){
    	File file = new File(path);
    	if(file.exists() && file.isFile()){
    		file.delete();
    	}
	}
}
