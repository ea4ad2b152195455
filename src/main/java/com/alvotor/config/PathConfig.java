package com.alvotor.config;

import com.zendatec.sweetalk.activity.APP;

import java.io.File;

/**
 * Folders of the older moments screens, under the app's own storage, each given with a trailing separator:
 * the story folder holds only the recordings of stories not yet sent (it is swept of anything else), the data
 * folder small state files such as the stories already seen.
 */
public class PathConfig {
    private static final PathConfig INSTANCE = new PathConfig();

    public static PathConfig getInstance() {
        return INSTANCE;
    }

    public String getStoryDir() {
        return dir(new File(APP.getInstance().getMediaDir(), "story"));
    }

    public String getDataDir() {
        return dir(new File(APP.getInstance().getFilesDir(), "data"));
    }

    private static String dir(File f) {
        f.mkdirs();
        return f.getAbsolutePath() + File.separator;
    }
}
