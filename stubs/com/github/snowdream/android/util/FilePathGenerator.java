/* Replacement of the snowdream android log API: names the file that Log writes to (see Log). */
package com.github.snowdream.android.util;

import java.io.File;

public abstract class FilePathGenerator {

    protected String dir;
    protected String filename;
    protected String suffix;
    protected File file;

    public FilePathGenerator(String dir, String filename, String suffix) {
        this.dir = dir;
        this.filename = filename;
        this.suffix = suffix;
    }

    public abstract String generateFilePath();

    public abstract Boolean isGenerate();

    public abstract void onGenerate(String path, String name);
}
