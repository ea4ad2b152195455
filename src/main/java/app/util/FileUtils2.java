/*
 * Static helpers for Android file work: checks on paths, copying a file or a content Uri to a
 * file, reading and writing whole files, deleting files and whole folders, splitting paths and
 * names, MD5 hashing, and mapping four swap extensions to media ones. The class holds no state, so
 * calls can come in any order. Failures mostly come back as false, null or an empty string rather
 * than as exceptions. closeQuietly releases streams in the finally blocks of most stream-using
 * methods, so a failed read or write does not leave a handle open. extractPayload copies one
 * section out of a container file whose first eight bytes describe where that section lies.
 */
package app.util;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.UUID;

public class FileUtils2 {
    /**
     * Returns false for null, for a missing path, and for a path that holds a regular file.
     */
    public static boolean isDirectory(File file){
        if(file == null){
            return false;
        }
        if(file.exists() && file.isDirectory()){
            return true;
        }
        return false;
    }
    
    public static boolean isDirectory(String path){
        if (TextUtils.isEmpty(path)){
            return false;
        }
        
        File file = new File(path);
        if(file.exists() && file.isDirectory()){
            return true;
        }
        return false;
    }
    
    /**
     * Only a regular file can be renamed; a folder or a missing src gives false. Otherwise the
     * result is whatever File.renameTo reports.
     */
    public static boolean renameFile(String src, String dst) {
        File file = new File(src);
        if (file.exists() && file.isFile()) {
            return file.renameTo(new File(dst));
        }
        
        return false;
    }

    /**
     * Creates the file or truncates an existing one. Every exception is swallowed, so a caller
     * that must know the bytes landed has to check the file afterwards.
     */
    public static void writeBytes(File f, byte[] data){
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(f);
            fos.write(data);
        }
        catch (FileNotFoundException e) {
        }
        catch (IOException e) {
        }
        finally {
            if(fos != null){
                try {
                    fos.close();
                }
                catch (IOException excp1) {
                } 
            }
        }
    }
    
    /**
     * Same as the File variant: it truncates or creates the file at path, and any failure is
     * silent.
     */
    public static void writeBytes(String path, byte[] data){
        File f = new File(path);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(f);
            fos.write(data);
        }
        catch (FileNotFoundException e) {
        }
        catch (IOException e) {
        }
        finally {
            if(fos != null){
                try {
                    fos.close();
                }
                catch (IOException excp1) {
                } 
            }
        }        
    }
    
    /**
     * The markers are matched anywhere in the string, not just at the end, so "a.swp.bak" and
     * "dir.swj/x.txt" both give true.
     */
    public static boolean isSwapFile(String filepath){
        if(TextUtils.isEmpty(filepath)){
            return false;
        }
        
        // Stays false, so it is returned only when none of the four markers matched.
        boolean needReplace = false;
        
        // .swj .swp .swg
        if(filepath.indexOf(".swj") >= 0){
            return true;
        }
        if(filepath.indexOf(".swp") >= 0){
            return true;
        }
        if(filepath.indexOf(".swg") >= 0){
            return true;
        }     
        // video file
        if (filepath.indexOf(".swm") >= 0) {
            return true;
        }        
        return needReplace;
    }
    
    /**
     * Writes two lowercase hex digits per byte, so {5, -1} gives "05ff". A null or empty array
     * gives "".
     */
    public static String toHexString(byte[] b) {
        String ret = "";
        StringBuilder sb = new StringBuilder("");
        if (b != null && b.length > 0) {
            for (int i = 0; i < b.length; i++) {
                // The mask maps a negative byte such as -1 to 255, so it prints as "ff" and not as
                // the sign-extended "ffffffff".
                int val = b[i] & 0xff;
                String valstr = Integer.toHexString(val);
                // Pads a single digit, so 5 becomes "05" and every byte takes exactly two
                // characters.
                if (valstr.length() < 2) {
                    sb.append(0);
                }
                sb.append(valstr);        
            }
            ret = sb.toString();
        }
        return ret;
    }
    
    /**
     * The first int of the header is nOffset, and the second int times four is nLength. The output
     * gets the 4 bytes at nSize - nOffset - 4 + nLength, followed by every byte from nOffset + 8
     * up to nSize - nOffset - 4. It returns false if the file is missing or no longer than 8
     * bytes, if the header values are out of range, or on any I/O error.
     */
    public static boolean extractPayload(String fromFile, String toJpgFile) {
        File f = new File(fromFile);
        if (!f.exists() || !f.isFile()) {
            return false;
        }
        
        long nSize = f.length();
        if (nSize <= 8) {
            return false;
        }
        
        RandomAccessFile fin = null;
        try {
            fin = new RandomAccessFile(f, "r");
        } catch (FileNotFoundException e) {
            return false;
        }
        
        byte[] data = new byte[10240];
        byte[] data4 = new byte[4];
        int nOffset = 0, nLength = 0;
        FileOutputStream fos = null;
        
        try {
            // RandomAccessFile.readInt reads big-endian, so the header is two 4-byte big-endian
            // ints at offsets 0 and 4.
            nOffset = fin.readInt();
            nLength = 4 * fin.readInt();
            // Rejects negative values, an nLength above nOffset + 4, and an nOffset past the end
            // of the file.
            if (nLength < 0 || nOffset < 0 || (nOffset + 4) < nLength || nOffset > nSize) {
                fin.close();
                return false;
            }
            
            // The second test makes sure the copy start, nOffset + 8, does not lie past the copy
            // end, nSize - nOffset - 4.
            if (nSize - nOffset - 4 < 0 || nSize - 2L * nOffset - 12 < 0) {
                fin.close();
                return false;
            }
            
            // Example: with nSize 100, nOffset 10 and a stored length of 2 (nLength 8), this seeks
            // to 100 - 10 - 4 + 8 = 94 and reads bytes 94 to 97.
            fin.seek(nSize - nOffset - 4 + nLength);
            fin.read(data4);     
            
            // write data4 to file
            File fJpg = new File(toJpgFile);
            // An existing output file is deleted, and the FileOutputStream below creates it again.
            // Either way the output starts empty.
            if (!fJpg.exists()) {
                fJpg.createNewFile();
            } else {
                fJpg.delete();
            }
            
            fos = new FileOutputStream(fJpg);
            fos.write(data4);
            
            int nReaded = 0;
            int nDataSize = data.length;
            // bytes left out at the end of the copied range
            int nTail = nOffset + 4;
            // The copy starts just past the 8-byte header plus nOffset, which is byte 18 in the
            // example above.
            nOffset += 8;
            fin.seek(nOffset);
            while (true) {
                // Whole 10240-byte chunks are copied only while a chunk ends before the tail. The
                // rest is read in one final call sized to stop exactly at nSize - nTail.
                if (nOffset + nDataSize + nTail < nSize) {
                    nReaded = fin.read(data, 0, nDataSize);
                    if (nReaded == -1) {
                        break;
                    }
                    fos.write(data, 0, nReaded);
                    nOffset += nReaded;
                } else {
                    // In the example, 18 + 10240 + 14 is not below 100, so this single read asks
                    // for 100 - 14 - 18 = 68 bytes, covering bytes 18 to 85.
                    nReaded = fin.read(data, 0, (int) (nSize - nTail - nOffset));
                    if (nReaded > 0) {
                        fos.write(data, 0, nReaded);
                    }
                    break;
                }
            }
            
            fos.close();
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            closeQuietly(fos);
            try {
                fin.close();
            } catch (IOException e) {
            }
        }
    }
    
    /**
     * Returns null when isSwapFile is false. Otherwise every occurrence of each marker is
     * replaced, so "a.swj.swp" becomes "a.jpg.png".
     */
    public static String replaceSwapExtension(String filePath) {
        
        if(isSwapFile(filePath)){            
            filePath = filePath.replace(".swj", ".jpg");
            filePath = filePath.replace(".swp", ".png");  
            filePath = filePath.replace(".swg", ".gif");  
            filePath = filePath.replace(".swm", ".mp4");  
            return filePath;
        }
        
        return null;
    }
    
    /**
     * Copies a content Uri byte for byte into newFile through a read-only descriptor from the
     * ContentResolver. It returns false for a null Uri, an unopenable Uri or any I/O error. An
     * existing newFile is overwritten from the start.
     */
    public static boolean copyUriToFile(Context context, Uri fileUri, File newFile){
        if(fileUri == null){
            return false;
        }
        
        ParcelFileDescriptor parcelFileDescriptor = null;
        try {
            parcelFileDescriptor = context.getContentResolver().openFileDescriptor(fileUri, "r");
        } catch (FileNotFoundException e) {
        }
        
        // A FileNotFoundException from openFileDescriptor leaves the descriptor null, so it ends
        // here as false.
        if (parcelFileDescriptor == null) {
            return false;
        }
        FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
        if (fileDescriptor == null) {            
            try {
                parcelFileDescriptor.close();
            }
            catch (IOException excp1) {
            }            
            return false;
        }
        
        FileInputStream fis = null;
        FileOutputStream fos = null;
        try {
            fis = new FileInputStream(fileDescriptor);
            if (!newFile.exists()) {
                newFile.createNewFile();
            }
            fos = new FileOutputStream(newFile);

            int dataSize = 1024;
            byte[] data = new byte[dataSize];
            int nReaded = 0;

            while ((nReaded = fis.read(data)) != -1) {
                fos.write(data, 0, nReaded);
            }

            fis.close();
            fos.close();
            return true;
        }
        catch (IOException e) {
            return false;
        } 
        finally {
            // The streams and the ParcelFileDescriptor are closed on every path, including
            // success, where the streams were already closed above.
            closeQuietly(fis);
            closeQuietly(fos);
            try {
                parcelFileDescriptor.close();
            }
            catch (IOException excp1) {
            }
        }
        
    }
    
    /**
     * Copies in 1024-byte chunks. A source that is missing, not a regular file or not readable
     * gives false before anything is opened. An existing toFile is truncated and rewritten, not
     * appended to.
     */
    public static boolean copyFile(File fromFile, File toFile){
        if(!fromFile.exists()){
            return false;
        }
        if(!fromFile.isFile()){
            return false;
        }
        if(!fromFile.canRead()){
            return false;
        }
        
        FileInputStream fis = null;
        FileOutputStream fos = null;
        try {
            fis = new FileInputStream(fromFile);
            if(!toFile.exists()){
                toFile.createNewFile();
            }
            fos = new FileOutputStream(toFile);
            
            int dataSize = 1024;
            byte[] data = new byte[dataSize];
            int nReaded = 0;
            
            while((nReaded = fis.read(data)) != -1) {
            	fos.write(data, 0, nReaded);
            }
            
            fis.close();
            fos.close();
            return true;
        } 
        catch (IOException e) {
            return false;
        }
        finally {
            closeQuietly(fis);
            closeQuietly(fos);
        }
    }
    
    /**
     * Does the same checks and copy as the File variant, working from path strings.
     */
    public static boolean copyFile(String fromFile, String toFile){
    	File from = new File(fromFile);
    	if(!from.exists()){
            return false;
        }
        if(!from.isFile()){
            return false;
        }
        if(!from.canRead()){
            return false;
        }
        
        FileInputStream fis = null;
        FileOutputStream fos = null;
    	try {
            fis = new FileInputStream(fromFile);
            File to = new File(toFile);
            if(!to.exists()){
                to.createNewFile();
            }
            fos = new FileOutputStream(to);
            
            int dataSize = 1024;
            byte[] data = new byte[dataSize];
            int nReaded = 0;
            
            while((nReaded = fis.read(data)) != -1) {
            	fos.write(data, 0, nReaded);
            }
            
            fis.close();
            fos.close();
            return true;
        } 
        catch (IOException e) {
            return false;
        }
        finally {
            closeQuietly(fis);
            closeQuietly(fos);
        }
    }
    
    /**
     * Builds a path only; the file is not created. Two calls that get the same value from
     * ScreenUtils.getCurrentTimeSeconds() yield the same path.
     */
    public static File createFileInDir(File dir, String ext){
        if(!dir.exists()){
            dir.mkdirs();
        }
        return new File(dir, ScreenUtils.getCurrentTimeSeconds() + "." + ext);
    }
    
    /**
     * Same as the File variant: it makes the folder if needed, names the file by the current time
     * in seconds, and creates no file.
     */
    public static File createFileInDir(String dir, String ext){
        File d = new File(dir);
        if(!d.exists()){
            d.mkdirs();
        }
        return new File(dir, ScreenUtils.getCurrentTimeSeconds() + "." + ext);
    }
    
    /**
     * The name is a random UUID plus "." plus ext, so it avoids the collisions of the time-based
     * names. Only the folder is made; the file itself is not created. ext is appended as given, so
     * "" leaves a trailing dot.
     */
    public static File createUniqueFile(File dir, String ext){
        if(!dir.exists()){
            dir.mkdirs();
        }
        return new File(dir, UUID.randomUUID().toString() + "." + ext);
    }
    
    public static File createUniqueFile(String dir, String ext){
        File d = new File(dir);
        if(!d.exists()){
            d.mkdirs();
        }
        return new File(dir, UUID.randomUUID().toString() + "." + ext);
    }
    
    /**
     * Deletes depth-first: files go through deleteFile, subfolders recurse, and the folder itself
     * is deleted last, since File.delete only removes an empty folder. Any failure is silent and
     * can leave part of the tree behind.
     */
    public static void deleteDirectory(String dir){
        String sep = File.separator;
        String filePath = dir;
        if(!filePath.endsWith(sep)){
            filePath = filePath + sep;
        }
        File f = new File(filePath);
        if(f.exists() && f.isDirectory()){
            File[] files = f.listFiles();
            // listFiles returns null on an I/O error. In that case nothing is deleted and the
            // folder stays.
            if(files == null){
                return;
            }
            for(int i=0; i<files.length; i++){
                if(files[i].isFile()){
                    deleteFile(files[i].getAbsolutePath());
                }
                else{
                    // Anything that is not a regular file is passed to the recursion, and
                    // deleteDirectory ignores paths that are not folders.
                    deleteDirectory(files[i].getAbsolutePath());
                }
            }
            f.delete();
        }
    }
    
    /**
     * Leaves folders and missing paths alone and ignores the result of delete.
     */
    public static void deleteFile(File f){
        if(f.exists() && f.isFile()){
            f.delete();
        }
    }
    
    public static void deleteFile(String filepath){
        if(TextUtils.isEmpty(filepath)){
            return;
        }
        File f = new File(filepath);
        if(f.exists() && f.isFile()){
            f.delete();
        }
    }
    
    /**
     * Returns null for a missing, non-regular or empty file. Otherwise it returns the whole
     * content decoded as UTF-8.
     */
    public static String readText(File f){
        if(!f.exists() ||
            !f.isFile() ||
            f.length() <= 0){
            return null;
        }
        
        StringBuffer data = new StringBuffer();
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(f);
            // Lines are appended with their line breaks dropped, so a file holding "a\nb" reads
            // back as "ab".
            InputStreamReader read = new InputStreamReader(fis, "UTF8");
            BufferedReader bufferedReader = new BufferedReader(read);
            String lineTxt = null;
            while((lineTxt = bufferedReader.readLine()) != null){
                data.append(lineTxt);
            }
            bufferedReader.close();
            read.close();
            fis.close();
        } 
        catch (IOException e) {
        }
        finally {
            closeQuietly(fis);
        }
        
        // After an IOException, whatever text was read before the failure is returned, not null.
        return data.toString();
    }
    
    public static String readText(String filepath){
        File f = new File(filepath);
        return readText(f);
    }

    public static boolean isNonEmptyFile(File f) {
        if (f == null)
            return false;

        if (!f.exists() || !f.isFile() || f.length() <= 0)
            return false;

        return true;
    }     
    
    public static boolean isNonEmptyFile(String filePath) {
        if(TextUtils.isEmpty(filePath))
            return false;
        
        File f = new File(filePath);
        return isNonEmptyFile(f);
    }
    
    /**
     * Same as isNonEmptyFile, but it also requires that the process can read the file.
     */
    public static boolean isReadableNonEmptyFile(File f) {
        if (f == null)
            return false;

        if (!f.exists() || !f.isFile() || f.length() <= 0 || !f.canRead())
            return false;

        return true;
    }     
    
    public static boolean isReadableNonEmptyFile(String filePath) {
        if(TextUtils.isEmpty(filePath))
            return false;
        
        File f = new File(filePath);
        return isReadableNonEmptyFile(f);
    }
    
    /**
     * Only '/' is treated as a separator. "dir/a.txt" gives ["dir/", "a.txt"], and a path with no
     * slash gives ["", name].
     */
    public static String[] splitPath(String filepath){
        int pos = filepath.lastIndexOf("/");
        String[] ss = new String[2];
        if (pos > -1) {
            ss[0] = filepath.substring(0, pos + 1);
            ss[1] = filepath.substring(pos + 1);
        } else {
            ss[0] = "";
            ss[1] = filepath;
        }
        return ss;
    }
        
    /**
     * Loads the whole file into memory. It returns null for a missing or non-regular file and on
     * any read failure.
     */
    public static byte[] readBytes(File f){
        byte[] ret = null;
        if (!f.exists() || !f.isFile()) {
            return ret;
        }

        InputStream in = null;
        ByteArrayOutputStream stream = null;
        try {
            in = new FileInputStream(f);
            stream = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) != -1){ 
                stream.write(buffer, 0, n);  
            }

            // ret is set only after the last chunk, so a failed read yields null and never partial
            // data.
            ret = stream.toByteArray();
        } catch (FileNotFoundException ex) {

        } catch (IOException ex) {

        } finally {
            if (stream != null)
                try {
                    stream.close();
                } catch (IOException e) {
                }
            if (in != null)
                try {
                    in.close();
                } catch (IOException e) {
                }
        }
        return ret;
    }
    
    public static byte[] readBytes(String filepath){
        File f = new File(filepath);
        return readBytes(f);
    }
    
    /**
     * "a/b/c.txt" gives "c.txt". Because split drops trailing empty strings, "a/b/" gives "b". An
     * empty or null path gives "".
     */
    public static String getFileName(String filepath){
        if(TextUtils.isEmpty(filepath)){
            return "";
        }
        
        String[] strlist = filepath.split("\\/");
        return strlist[strlist.length - 1];
    }
    
    /**
     * "c.txt" gives "txt" and "a.tar.gz" gives "gz". A name with no dot, or with the dot as its
     * last character, is returned whole, so "c" gives "c" and "c." gives "c.".
     */
    public static String getFileExtension(String filepath){
        String fileName = getFileName(filepath);
        
        if(fileName != null && fileName.length() > 0){
            int i = fileName.lastIndexOf('.');
            if(i > -1 && i < fileName.length()-1){
                fileName = fileName.substring(i+1);
            }
        }
        
        return fileName;
    }
    
    /**
     * BigInteger(1, ...) treats the digest as positive, and toString(16) drops leading zeros. A
     * digest starting with byte 0x0a therefore gives a string starting with "a", shorter than 32
     * characters. It returns "" on a missing file or any exception.
     */
    public static String getFileMd5Unpadded(String filepath)
    {
        File f = new File(filepath);
        if(!f.exists() || !f.isFile())
        {
            return "";
        }

        FileInputStream in = null;
        try
        {
            MessageDigest messagedigest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(f);
            byte[] buffer = new byte[1024];
            int n;
            while((n = in.read(buffer, 0, 1024)) != -1)
                messagedigest.update(buffer, 0, n);
            in.close();
            BigInteger bi = new BigInteger(1, messagedigest.digest());
            String signature = bi.toString(16);
            return signature;
        }
        catch(Exception exception)
        {
            return "";
        }
        finally
        {
            closeQuietly(in);
        }
    }
    
    /**
     * toHexString keeps two digits per byte, so a success always gives 32 lowercase hex
     * characters. Results from getFileMd5Unpadded can differ from this one by their leading zeros.
     */
    public static String getFileMd5(String filepath){
        File f = new File(filepath);
        if(!f.exists() || !f.isFile()){
            return "";
        }
        
        MessageDigest md5 = null;
        FileInputStream in = null;
        byte[] buffer = new byte[1024];
        int readedNum;
        try {
            md5 = MessageDigest.getInstance("MD5");
            in = new FileInputStream(f);
            while((readedNum = in.read(buffer, 0, 1024)) != -1){
                md5.update(buffer, 0, readedNum);
            }
            in.close();
            byte[] md5Bytes = md5.digest();
            String hex = toHexString(md5Bytes);
            
            return hex;
        }
        catch (Exception e) {
            return "";
        }
        finally {
            closeQuietly(in);
        }
    }
    

    /**
     * Closes c if it is not null and ignores any IOException, so it can run in finally blocks
     * after a stream was already closed or never opened.
     */
    static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
            }
        }
    }

    /** Whether a file or folder is at this path (false for null or ""). */
    public static boolean exists(String path) {
        return path != null && path.length() > 0 && new File(path).exists();
    }

    /**
     * True for both files and folders. Null gives false.
     */
    public static boolean exists(File file) {
        return file != null && file.exists();
    }
}
