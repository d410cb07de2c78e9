/*
 * Lists the device's mounted storage volumes as StorageInfo records and picks one as the reader's
 * root directory, which is kept in the shared static FileUtil.ROOT_DIR_PATH. getStorageList builds
 * every answer. On KitKat and later it uses the app's external files directories; before that it
 * uses the primary external storage plus vold-mounted volumes read from /proc/mounts. Callers take
 * element 0 as the primary volume, take the first non-internal entry as the SD card, or let
 * determineDefaultStorage weigh free space under the AtbConfiguration flags. Each query re-reads
 * the volumes, so results follow the current mounts and free space.
 */
package com.velronor.activetextbook.reader.resource.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.util.Log;

import com.velronor.activetextbook.reader.R;
import com.velronor.activetextbook.reader.ReaderManager;
import com.velronor.activetextbook.reader.configure.AtbConfiguration;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

public class StorageUtil {
	private static final String TAG = "StorageUtil";
	
	/**
	 * Passes the AtbConfiguration preferences to determineDefaultStorage and returns null when no
	 * volume is found.
	 */
	public static StorageInfo getDefaultStorage() {
		return determineDefaultStorage(AtbConfiguration.IS_SDCARD_PREFERRED, AtbConfiguration.IS_SDCARD_ALWAYS_PREFERRED, 
				AtbConfiguration.STORAGE_FREE_SPACE_PREFERRING_RATIO);
	}
	
	/**
	 * Returns null when the list is empty or every listed volume is internal.
	 */
	public static StorageInfo getSdCard() {
		List<StorageInfo> storageList = getStorageList();
		StorageInfo si = getFirstSdCard(storageList);
		return si;
	}
	
	/**
	 * Relies on getStorageList putting the primary volume first on both branches.
	 */
	public static StorageInfo getPrimaryStorage() {
		List<StorageInfo> storageList = getStorageList();
		if (storageList.size() != 0) {
			StorageInfo psi = storageList.get(0);
			if (psi != null) {
				return psi;
			}
		}
		return null;
	}
	
	/**
	 * True only when the primary volume is below STORAGE_LOW_THRESHOLD megabytes and the first
	 * removable volume is above it. A value exactly at the threshold counts as neither low nor
	 * enough.
	 */
	public static boolean lowPrimaryStorageAndSdCardHasEnough() {
		List<StorageInfo> storageList = getStorageList();
		if (storageList.isEmpty()) {
			return false;
		}
		StorageInfo psi = storageList.get(0);
		// Integer division truncates to whole megabytes, so 1,572,864 bytes gives 1.
		long freeSpace = psi.freeSpace / FileUtil.BYTES_IN_MEGABYTE;
		if (freeSpace < AtbConfiguration.STORAGE_LOW_THRESHOLD) {
			StorageInfo sdi = getFirstSdCard(storageList);
			if (sdi != null) {
				freeSpace = sdi.freeSpace / FileUtil.BYTES_IN_MEGABYTE;
				if (freeSpace > AtbConfiguration.STORAGE_LOW_THRESHOLD) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * A null path leaves the current root unchanged, and the path is not checked for existence
	 * here.
	 */
	public static void setStorageLocationPath(String path) {
		if(path != null) {
			FileUtil.ROOT_DIR_PATH = path;
		}
	}
	
	public static void setStorageLocationPathToSdCard(){
		StorageInfo sdi = getSdCard();
		if (sdi != null) {
			FileUtil.ROOT_DIR_PATH = sdi.path;
		}
	}

	public static void setStorageLocationPathToPrimary(){
		StorageInfo psi = getPrimaryStorage();
		if (psi != null) {
			FileUtil.ROOT_DIR_PATH = psi.path;
		}
	}
	
	public static String getStorageLocationPath() {
		return FileUtil.ROOT_DIR_PATH;
	}
	
	/**
	 * Readiness means only that the path exists, as reported by FileUtil.fileExists.
	 */
	public static boolean isStorageLocationReady(String path) {
		return FileUtil.fileExists(path);
	}
	
	public static boolean isStorageLocationReady() {
		return isStorageLocationReady(getStorageLocationPath());
	}
	
	/**
	 * Returns null when the user has not saved a choice under the storage preference key.
	 */
	public static String getUserStorageLocation(Context context) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		return settings.getString(context.getString(R.string.pref_key_selected_storage), null);
	}
	
	/**
	 * With one volume it is returned, and with none the result is null. With several, when both SD
	 * flags are set the first removable volume wins and the primary is the fallback. Otherwise the
	 * roomiest non-primary volume is weighed against the primary.
	 */
	private static StorageInfo determineDefaultStorage(boolean preferSdCard, boolean alwaysPreferSdCard, double preferFreeSpaceRatio ) {
		StorageInfo sdi = null;
		List<StorageInfo> storageList = getStorageList();
		if(storageList.size()>1){
			if (preferSdCard && alwaysPreferSdCard) {
				sdi = getFirstSdCard(storageList);
				if (sdi == null) {
					sdi = storageList.get(0);
				}
			} else {
				StorageInfo psi = storageList.get(0);
				StorageInfo maxSpaceSsi = null;
				// Finds the non-primary volume with the most free space, and on a tie the earlier
				// entry is kept.
				for(StorageInfo si : storageList.subList(1, storageList.size())) {
					if (maxSpaceSsi == null) {
						maxSpaceSsi = si;
					}
					if(si.freeSpace > maxSpaceSsi.freeSpace)
						maxSpaceSsi = si;
				}
				if (preferSdCard) {
					double freeSpace = psi.freeSpace;
					double otherFreeSpace = maxSpaceSsi.freeSpace;
					// Primary 2 GB against other 8 GB gives (2-8)/8 = -0.75, so the other volume
					// is chosen unless the configured ratio is at most -0.75. Primary 8 GB against
					// 2 GB gives 0.75, so the primary is kept only if 0.75 reaches the ratio. Two
					// zeros give NaN, the comparison fails, and the primary is kept.
					double ratio = (freeSpace - otherFreeSpace)/(Math.max(freeSpace, otherFreeSpace));
					if (ratio < preferFreeSpaceRatio) {
						sdi = maxSpaceSsi;
					} else {
						sdi = psi;
					}
				} else {
					// Without SD preference the volume with more free space wins, and a tie goes
					// to the non-primary volume.
					sdi = psi.freeSpace > maxSpaceSsi.freeSpace ? psi : maxSpaceSsi;
				}
			}
		} else if(storageList.size()==1) {
			sdi = storageList.get(0);
		}
		return sdi;
	}
	
	private static StorageInfo getFirstSdCard(List<StorageInfo> storageList) {
		StorageInfo firstSdCard = null;
		for(StorageInfo si: storageList) {
			if (!si.internal) {
				firstSdCard = si;
				break;
			}
		}
		return firstSdCard;
	}
	
	/**
	 * Builds rootPath/Android/data/<package> and tries to create that folder; the path is returned
	 * whatever the outcome.
	 */
	private static String createAppStoragePath(Context context, String rootPath) {
		String allWorkDirPath = FileUtil.constructPath(rootPath, "Android", "data", context.getPackageName());
		if(FileUtil.CreateFolder(allWorkDirPath)) {
			Log.w(TAG, "createAppStoragePath() - failed to create app storage path:" + allWorkDirPath);
		}
		return allWorkDirPath;
	}
	
	/**
	 * Returns a new list on each call. Before KitKat it is empty when /proc/mounts cannot be
	 * opened, because the fallback primary entry is added inside the same try.
	 */
	public static List<StorageInfo> getStorageList() {
		Context context = ReaderManager.getAppContext();
		
		List<StorageInfo> list = new ArrayList<StorageInfo>();
		
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
	        // getExternalFilesDirs gives the app-specific directory on each shared volume, primary
	        // first. Entries are null for unavailable volumes, so those are skipped.
	        File[] dirs = context.getExternalFilesDirs(null);
	        
	        int i = 0;
	        for (File dir : dirs) {
	        	if(dir == null)
	        		continue;
	        	
        		String path = dir.getAbsolutePath();
        		StatFs fs = new StatFs(path);
        		// Free bytes are the available blocks times the block size.
        		long freeSpace = fs.getAvailableBlocksLong() * fs.getBlockSizeLong();
        			            	
            	final String state = Environment.getStorageState(dir);
            	boolean mounted = state.equals(Environment.MEDIA_MOUNTED)
            			|| state.equals(Environment.MEDIA_MOUNTED_READ_ONLY);
            	boolean readOnly =  state.equals(Environment.MEDIA_MOUNTED_READ_ONLY) 
            			&& !new File(path).canWrite();
            	
            	if(mounted) {
					// Only the first mounted entry is marked internal, and i counts only mounted
					// entries, so the indices stay consecutive.
					list.add(new StorageInfo(path, i == 0, readOnly, i, freeSpace));
					i++;
				}
	        }
	        
	        return list;
	    }

	    String path = Environment.getExternalStorageDirectory().getPath();
		StatFs fs = new StatFs(path);
		// The long StatFs getters exist from JELLY_BEAN_MR2 onward. Older versions cast to long
		// before multiplying so the product cannot overflow an int.
		long freeSpace = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ? fs.getAvailableBlocksLong() * fs.getBlockSizeLong() : (long) fs.getAvailableBlocks() * fs.getBlockSize();
		
		boolean internalPresent = !Environment.isExternalStorageRemovable();
       	
        final String primaryState = Environment.getExternalStorageState();		                	
        boolean mounted = primaryState.equals(Environment.MEDIA_MOUNTED)
        		|| primaryState.equals(Environment.MEDIA_MOUNTED_READ_ONLY);
        boolean readOnly = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED_READ_ONLY)
        		|| !new File(path).canWrite();
	
		BufferedReader bufferedReader = null;
	    
	    try
	    {
			Set<String> devicesTlist = new HashSet<String>();
			
			bufferedReader = new BufferedReader(new FileReader("/proc/mounts"));
	        String mLine;
	        int i = 0;
	        
	        Log.d(TAG, "/proc/mounts");
            while ((mLine = bufferedReader.readLine()) != null) {
            	Log.d(TAG, mLine);
	            // Each /proc/mounts line reads "device mountpoint fstype options ...", and only
	            // lines mentioning vfat or /mnt are parsed further.
	            if (mLine.contains("vfat") || mLine.contains("/mnt")) {
		            StringTokenizer tokens = new StringTokenizer(mLine, " ");
		            @SuppressWarnings("unused")
					String unused = tokens.nextToken(); // device, but need just mount point
		            String mountPoint = tokens.nextToken(); // mount point	            
		            // Mount points already recorded are skipped, so repeated mounts give one
		            // entry.
		            if (devicesTlist.contains(mountPoint)) {
		                continue;
		            }
		            unused = tokens.nextToken(); //file system
		            List<String> flags = Arrays.asList(tokens.nextToken().split(",")); // flags
		            boolean mountReadOnly = flags.contains("ro") || !new File(mountPoint).canWrite();
	            
		            // The primary external path goes to the front with index -1 and an internal
		            // flag based on removability.
		            if(mountPoint.equals(path)) {
		            	devicesTlist.add(path);
		            	list.add(0, new StorageInfo(createAppStoragePath(context, path), internalPresent, mountReadOnly, -1, freeSpace));
			            i++;
	                	continue;
		            }
	                
	                // Other volumes are accepted only when backed by a vold block device,
	                // excluding secure, asec, obb, device-mapper and tmpfs mounts.
	                if (mLine.contains("/dev/block/vold") && !(mLine.contains("/mnt/secure") 
	            		|| mLine.contains("/mnt/asec") || mLine.contains("/mnt/obb") 
	                	|| mLine.contains("/dev/mapper") || mLine.contains("tmpfs"))) {
	                	
	                	fs = new StatFs(mountPoint);
	                	long volumeFreeSpace = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ? fs.getAvailableBlocksLong() * fs.getBlockSizeLong() : (long) fs.getAvailableBlocks() * fs.getBlockSize();
	                	
		                list.add(new StorageInfo(createAppStoragePath(context, mountPoint), false, mountReadOnly, i, volumeFreeSpace));
		                devicesTlist.add(mountPoint);
		                i++;
	                }
	            }
            }

            // Adds the primary volume at the front if /proc/mounts never listed it but it is
            // mounted.
            if(!devicesTlist.contains(path) && mounted) {
            	list.add(0, new StorageInfo(createAppStoragePath(context, path), internalPresent, readOnly, -1, freeSpace));
	            i++;
            }
	    } catch (FileNotFoundException e) {
	        e.printStackTrace();
	    } catch (IOException e) {
			e.printStackTrace();
		}  finally {        	
			if (bufferedReader != null) {
				try {
					bufferedReader.close();
				} catch (IOException e) {
					// ignore
				}
			}
		}

	    return list;
	}
	
	/**
	 * Describes one volume as produced by getStorageList; before KitKat the primary volume has
	 * index -1.
	 */
	public static class StorageInfo {
        public final String path;
        public final boolean internal;
        public final boolean readOnly;
        public final int index;
        public final long freeSpace;
        
        StorageInfo(String path, boolean internal, boolean readOnly, int index, long freeSpace) {
            this.path = path;
            this.internal = internal;
            this.readOnly = readOnly;
            this.index = index;
            this.freeSpace = freeSpace;
        }

        /**
         * Gives the internal or SD-card label followed by parentheses. These hold the free size
         * and the free label, or the read-only label instead.
         */
        public String getDisplayName() {
            StringBuilder res = new StringBuilder();
            if (internal) {
                res.append(ReaderManager.getResString(R.string.storage_internal));
            } else {
                res.append(ReaderManager.getResString(R.string.storage_sd_card));
            }
            res.append(" (");
            if(readOnly) 
            	res.append(ReaderManager.getResString(R.string.storage_read_only));
            else {
				res.append(getFreeSpaceDisplayString(freeSpace)).append(" ").append(ReaderManager.getResString(R.string.storage_free));
			}
            res.append(")");
            return res.toString();
        }
        
        private String getFreeSpaceDisplayString(long freeSpace) {
        	return StringUtil.formatedSize(freeSpace);
        }
    }
}
