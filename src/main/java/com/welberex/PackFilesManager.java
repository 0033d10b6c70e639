package com.welberex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Button;

import com.welberex.obb.OBBSupportHelper;
import com.welberex.obb.XAPKFile;
import com.welberex.obb.XAPKFileColl;
import com.android.vending.expansion.zipfile.APKExpansionSupport;
import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.azakh.zge.AssetsFileDescriptorData;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Helper class for interoperability between resources and activity.<br>
 * Quering for resolution, textures, states.<br>
 * Querying for actual asset files descriptors.
 */
public class PackFilesManager {
	private static final String LOG_TAG = "Pack Files Manager";

    /**
     *  Reference to current obb downloading helper.<br>
     *  Note: Could be null to ignore download of APKExpansion.
     */
    private OBBSupportHelper mOBBSupportHelper = null;
    /**
     * Reference to data located in OBB file.
     */
    private ZipResourceFile mExpansionFile = null;
    /**
     * Context in which user working.
     */
    private Context mContext = null;
    /**
     * SD folder for app data files.
     */
    private String mDataFolder = null;
    /**
     * SD folder for updatable resources.
     */
    private String mUpdatableResourcesDataFolder = null;
    /**
     * Resolution of resources (in form pattern <width>x<height>: ex. "800x600").
     */
    private String mResolution = null;
    /**
     * The part of URL for downloading content from server.  
     * <B>Note:</B> Used primary to match cases 
     * when local resolution folders not fully match with archive folder.
     */
    private String mUrlResolution = null;
    /**
     * Name of texture that needed for this application version. ex. ("atc", "dxt", "pvr", "uni").
     */
    private String mTexturesName = null;
    /**
     * Texture compression type (one of the *_TEXTURE constants).
     */
    private int mTexturesType = ETC_TEXTURE;
    /**
     * Type of platform profile.
     */
    private int mPlatformType = 0;
    /**
     * Supported resolutions of screen.
     */
    private Point[] mResolutions = null;
    /**
     * Resources of sizes.
     */
    private Point[] mResSize = null;
    /**
     * Size of screen.
     */
    private String mDisplayResolution = null;
    /**
     * Associative array that stores file descriptors for assets.
     */
    private Map<String, AssetFileDescriptor> mAssetsFileDescriptors = new HashMap<String, AssetFileDescriptor>();
    /**
     * <code>true</code> if PAK files were places into the Assets. 
     * <code>false</code> otherwise.<br>
     * <b>Note: </b>Value set to <code>null</code> before first test was performed.
     */
    public Boolean mIsRawDataIncluded = null;
    
    //---------------------------------------------------------------------------------------
	// Main Intances
	//---------------------------------------------------------------------------------------
    /**
     * Descriptions of the main and patch expansion files.<br>
     * <b>Note:</b> Could be <code>null</code>.
     */
	private XAPKFileColl m_xAPKS;
	
	//---------------------------------------------------------------------------------------
	// Constants
	//---------------------------------------------------------------------------------------
	/**
	 * Array with aliases of mTexturesName.
	 */
	private static String[] TEXTURE_NAME = { 
		"uni", // Universal
		"pvr", // PVRTC - PowerVR Texture Compression
		"atc", // AMD texture compression
		"dxt"  // DXT S3TC compression
	};
	/**
	 * List of available compression types flags.
	 */
	private static final int ETC_TEXTURE   = 1; //ETC_RGB8_Texture
	private static final int PVRTC_TEXTURE = 2; //PowerVR Texture Compression
	private static final int ATC_TEXTURE   = 3; //AMD Texture Compression
	private static final int DXT_TEXTURE   = 4; //DirectX Texture Compression
	
	private static final Map<String, Integer> textureCompressionTypes = new HashMap<String, Integer>();
	
	static {
		textureCompressionTypes.put("GL_OES_compressed_ETC1_RGB8_texture",	ETC_TEXTURE);
		textureCompressionTypes.put("GL_IMG_texture_compression_pvrtc",		PVRTC_TEXTURE);
		textureCompressionTypes.put("GL_AMD_compressed_ATC_texture",		ATC_TEXTURE);
		textureCompressionTypes.put("GL_EXT_texture_compression_s3tc",		DXT_TEXTURE);
	};
	
	static XAPKFile[] GetXApkFiles(Context context) {
		int iAppVersionCode = 0;
		PackageInfo pinfo;
		try {
			pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			iAppVersionCode = pinfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(LOG_TAG, "Failed to get PackageInfo");
			e.printStackTrace();
		}

		Bundle bundle = Test.GetAppMetadata(context);
		if (bundle == null) {
			Log.e(LOG_TAG, "Failed to get PackageInfo: Metadata is null");
			bundle = new Bundle();
		}

		// The main file (true) comes first and the patch (false) second. Version codes default to
		// the app versionCode (0 if it could not be read) and sizes default to -1.
		return new XAPKFile[] { 
				new XAPKFile(
						true, 
						bundle.getInt("EXPANSION_VERSION_CODE_MAIN", iAppVersionCode), 
						bundle.getInt("EXPANSION_SIZE_MAIN", -1)
				), 
				new XAPKFile(
						false, 
						bundle.getInt("EXPANSION_VERSION_CODE_PATCH", iAppVersionCode),
						bundle.getInt("EXPANSION_SIZE_PATCH", -1)
				) 
		};
	}	

    /**
     * Initialization for all required data structure by resources manager.<br>
     * If APK Expansions are supported java objects are initialized in order to
     * use APK Expansion downloader / updater / manager features.
     * @param context Used context.
     */
    public void Init(Context context) {
    	mContext = context;    	
    	if(SupportedFeaturesHelper.isApkExpansionsSupported()) {
    		// m_xAPKS is only created here, so code using it runs only when APK Expansions are
    		// supported.
    		m_xAPKS = new XAPKFileColl(GetXApkFiles(mContext));
    		
    	}
    }
    /**
     * Sets initialized OBBSupportHelper that related with current resources manager.
     * @param supportHelper Usable OBBSupportHelper instance.
     */
    public void SetOBBSupportHelper(OBBSupportHelper supportHelper) {
    	mOBBSupportHelper = supportHelper;
    }
    /**
     * Gets resolution of resources
     * @return resolution of resources in format "widthxheight"
     */
	public String GetResolution() {
		return mResolution;
	}
    /**
     * Returns full path to SD area where application could write and store files.<br>
     * The path has the structure:<p>
     * <code>
     * <sd card path>/android/data/[lowercased package name]
     * </code></p>
     * @return Path to the SD area where application could write and store files. 
     */
	private String GetAppDataSDFolder() {
		String path = Environment.getExternalStorageDirectory().getPath();
		return path+"/android/data/"+ mContext.getPackageName().toLowerCase();
	}
	/**
	 * Gets the path to the directory on the device's SD card in which all updatable resources are downloaded.<br>
	 * The path is built once and cached.
	 * @return The path to the directory on the device's SD card in which all updatable resources are downloaded.
	 */
	public String GetDataSDFolderForUpdatableResources() {
		if(mUpdatableResourcesDataFolder == null) {
			mUpdatableResourcesDataFolder = GetAppDataSDFolder() + "/updatable_resources/";
		}
		return mUpdatableResourcesDataFolder;
	}
	/**
	 * Gets the textures name of the actual device ("atc", "dxt", "pvr" or "uni").
	 * @return textures name of the actual device
	 */
	public String GetTextureName(){
		return mTexturesName;
	}
    /**
     * Gets the path to data folder on device SD card 
     * <BR>
     * <SD card path>/android/data/[lowercased package name]/<app version name>/<app name>/data/<resolution>/ 
     * @return path to the directory on the device's SD card in which data files are downloaded
     */
	public String GetDataFolder() {
		Log.v("qqq", "DataFolder " + mDataFolder);
		// The path is cached after the first success and embeds mResolution as it was then, so
		// SetUpAndCheckResolutions must run first; otherwise the path contains "null".
		if(mDataFolder != null)
			return mDataFolder;

		Resources res = mContext.getResources();
		String versionName;
		try {
			versionName = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;

			mDataFolder = GetAppDataSDFolder() + "/" + versionName + "/" + res.getString(R.string.app_name) + "/data/" + mResolution + "/";
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}		

		Log.v("qqq", "DataFolder " + mDataFolder);
		return mDataFolder;
	}
    /**
     * Prepae application directory on SD card for data storage.<br>
     * <b>Note:</b> checks is directory was successful created. 
     */
	private void InitDataDirectory() {
		String path = GetDataFolder();
		Log.w("Test", "sdcardpath : " + path);
		File dir = new File(path);
		dir.mkdirs();
		// mkdirs also returns false when the folder already exists, so existence is checked
		// instead.
		if (!dir.exists())
		{
			Log.w("Test", "ERROR : Resources directory not created!");
		}
	}
    /*
     * Prepare directory on SD card for data that could be updated.
     */
	private void InitDataDirectoryForUpdatableResources() {
		String path = GetDataSDFolderForUpdatableResources();
		Log.w("Test", "sdcardpath for updatable resources: " + path);
		File dir = new File(path);
		dir.mkdirs();
	}

	/**
	 * Checks that the string is a "major.minor" version pair in canonical form.
	 */
	private boolean ValidateVersionPair(String str) {
		boolean res = false;

		String[] arr = str.split("\\.");

		if (arr.length == 2) {
			try {
				int a1 = Integer.parseInt(arr[0]);
				int a2 = Integer.parseInt(arr[1]);

				// Rebuilding the string from the parsed ints rejects non-canonical forms: "1.05"
				// parses to 1 and 5, "1.5" differs, so the result is false. "1.2.3" fails the
				// length test, and a non-integer part such as "x.1" gives false too.
				res = str.equals(a1 + "." + a2);
			} catch (NumberFormatException e) {
			}
		}

		return res;
	}

	private void DeleteDirectoryRecursive(File fileOrDirectory) {
		Log.v("engine", "Clearing directories" + fileOrDirectory.getAbsolutePath());
		if (fileOrDirectory.isDirectory()){
			for (File child : fileOrDirectory.listFiles()){
				DeleteDirectoryRecursive(child);
			}
		}
		// Children are deleted first because File.delete fails on a non-empty directory.
		fileOrDirectory.delete();
	}

	/**
	 * Removes data folders of application versions from the SD area.
	 */
	public void CleanUpDataDirectory() {
		File dataFolder = new File(GetAppDataSDFolder());
		if(dataFolder.exists()){
			File[] files = dataFolder.listFiles();
			for(File child : files){
				// Only folders named like a "major.minor" version pair are removed;
				// "updatable_resources" and other names are kept.
				if(ValidateVersionPair(child.getName()))
					DeleteDirectoryRecursive(child);
			}
		}
	}

	/**
	 * Prepare directories on SD card.		
	 */
	public void PrepareDataDirectory() {
		// Without APK Expansions the data folder is created for downloads; with them, data comes
		// from the expansion file and per-version folders are removed instead.
		if(!SupportedFeaturesHelper.isApkExpansionsSupported())
			InitDataDirectory();
		else
			CleanUpDataDirectory();
			
		if(SupportedFeaturesHelper.isResourcesUpdatable())
			InitDataDirectoryForUpdatableResources();
	}
	

    /**
     * Allow to start downloading helper for obb files if it is used.<br> 
     * <b>Note:</b> If APK Expansions not supported method does nothing.
     */
    public void StartDownloadIfRequired()
    {
    	if(mOBBSupportHelper != null 
    			&& SupportedFeaturesHelper.isApkExpansionsSupported()) {
    		mOBBSupportHelper.startDownloadIfRequired();
    	}
    }
    /**
     * Checks, that needed packs files are exist.<br>
     * <b>Note:</b> works with <code><url></code> list.
     * @param urls - Urls of the pack files.
     * @return Result of check: <code>true</code> if at least one needed 
     * 		file does not exist, <code>false</code> in other case.  
     */
	public boolean CheckIfNeedToDownloadAnyPackFile(String[] urls) {
		boolean isNeed = false;
		String file;
		for(int i = 0; i < urls.length; ++i) {
			file = urls[i];
			isNeed = IsNeedFile(file);
			// Stops at the first needed file; an empty array yields false.
			if(isNeed)
				break;
		}
		return isNeed;
	}
    /**
     * Gets full path to file with predefined data folder.
     * @param resFileName Resource file name.
     * @return Asbolute path to destination file.
     */
	public String GetDestinationFileName(String resFileName) {
		return GetDataFolder() + resFileName;
	}
    /**
     * Gets full path to file in SD updatable data folder.
     * @param resFileName Resource file name.
     * @return Asbolute path to destination file.
     */
	public String GetDestinationFilePathForUpdatableResources(String resFileName) {
		return GetDataSDFolderForUpdatableResources() + resFileName;
	}
    /**
     * Returns the name of any kind file without extension.
     * @param fileNameWithExt - Name of file with extension.
     * @return non-null string that containing name of file without extension and dot.<br>
     *        <B>Note:</B> If there is no usable dot in the file name an empty string is returned
     */
	public String GetFileNameWithoutExtension(String fileNameWithExt) {
		String filename = "";
		int dotplace = fileNameWithExt.lastIndexOf('.');
		// dotplace > 0 rejects a leading dot (".afgpack" gives ""), and the upper bound rejects a
		// trailing dot ("a." gives ""). Example: "a.ru.afgpack" gives "a.ru".
		if( dotplace > 0 && dotplace <= fileNameWithExt.length() - 2)
			filename = fileNameWithExt.substring(0, dotplace);
		return filename;
	}
    /**
     * Returns extension of the file from a file name with extension.
     * @param fileNameWithExt - Name of file with extension.
     * @return non-null string that containing the extension without dot. <br>
     *        If there is no extension for file e.g. <code>"Filename"</code> - 
     *        empty string will be returned.
     */
	public final String GetFileExtension(String fileNameWithExt) {
		final String extension;
		
		int dotplace = fileNameWithExt.lastIndexOf('.');
		// Unlike GetFileNameWithoutExtension, a leading or trailing dot still counts: ".afgpack"
		// gives "afgpack" and "a." gives "".
		if( dotplace >= 0 )
			extension = fileNameWithExt.substring(dotplace + 1);
		else
			extension = "";
		
		return extension;
	}
    /**
     * Gets resolution of resources (if not defined returns the current resolution)
     * @return part of URL for downloading content from server.
     */
	public String GetDataResolution(){
		// Falls back to the local resolution when no URL resolution was set.
		return mUrlResolution != null ?	mUrlResolution : mResolution;
	}
	/**
	 * Gets the textures name of the actual device
	 * @return The textures name of the actual device
	 */
	public String GetTexturesName() {
		return mTexturesName;
	}
    /**
     * Sets up auxiliary values that related with initialized OpenGL extensions string.<br>
     * Prepare structure that define textures compression types support.
     * @param glExtensionString String of OPENGL Extensions.
     */
	public void SetUpGLExtensionsString(String glExtensionString){
		mTexturesType = GetTextureCompressionType(glExtensionString);
		// Type 0 (nothing found) and ETC (1) both map to "uni"; otherwise the index is type minus
		// one, so PVRTC 2 gives "pvr", ATC 3 gives "atc" and DXT 4 gives "dxt". The TEXTURE_NAME
		// order must follow the *_TEXTURE values.
		mTexturesName = mTexturesType <= 1 ? TEXTURE_NAME[0] : TEXTURE_NAME[mTexturesType-1];
		Log.w("Test", "--------- setup textures for activity tcType:" + mTexturesType + " tcName:" + mTexturesName );
	}
    /**
     * Gets class of texture compression associated with the device.
     * @param glExtensions String of GL extensions.
     * @return compression type
     */
	public int GetTextureCompressionType(String glExtensions) {
		String[] extensions = glExtensions
				.split(" ");

		int tcType = 0;
		for (int i = 0; i < extensions.length; i++)
		{
			Log.w("GL", "................GL_EXTENSION: <" + extensions[i] + ">");
			Integer type = textureCompressionTypes.get(extensions[i]);
			if(type != null) {
				tcType = type;
				// ETC (1) does not stop the scan, so a later PVRTC, ATC or DXT entry overrides it;
				// the first non-ETC match wins. Example: "GL_OES_compressed_ETC1_RGB8_texture
				// GL_AMD_compressed_ATC_texture" yields 3.
				if(tcType > 1)
					break;
			}
		}
		
		Log.w("GL", "................TEXTURE COMPRESSION: " + tcType);
		return tcType;
	}
    /**
     * Checks is given file by path is needed for current application data config.
     * @param fileName Path to resource file.
     * @return <code>true</code> - if file is realy needed, <code>false</code> in other case.
     */
	public boolean IsNeedFile(String fileName) {
		boolean isNeed = false;
		try {
			String curLanguage = GetSupportedLanguage();
	        // From here on mResolution holds the URL resolution, so GetResolution and a not yet
	        // cached GetDataFolder also use it.
	        if(mUrlResolution != null) {
	            mResolution = mUrlResolution;
	        }
			// Only files under the current resolution folder or containing "dataAudio" are
			// checked; every other URL counts as not needed.
			if (fileName.contains("/" + mResolution + "/") ||
				fileName.contains("dataAudio")) {
				int p = fileName.lastIndexOf('/');
				// Only the last path segment is kept, so all files land flat in the data folder.
				String resName = fileName.substring(p+1);
				String destination = GetDestinationFileName(resName);

				File destFile = new File(destination);
				if (!destFile.exists()){
					String ffn = destFile.getName();// full filename
					String fn = GetFileNameWithoutExtension(ffn);// filename
					// A file is needed if its base name has no inner dot, or it is not an
					// .afgpack, or it is the pack for the current language. Example:
					// "localization.ru.afgpack" has base "localization.ru" and is needed only when
					// the language is "ru".
					if (fn.lastIndexOf(".") == -1 || GetFileExtension(ffn).compareToIgnoreCase("afgpack") != 0 || fn.endsWith(curLanguage)) {
						Log.v("engine", "Need to download file " + destination);
						isNeed = true;
					}
				}				
			}	
		} catch (Exception e) {
		}
				
		// Any exception above leaves the result false, so a failing check never triggers a
		// download.
		return isNeed;
	}
    /**
     * Gets the lowercase language code (optionally followed by the lowercase country code) for which resources are present.<br>
     * <b>Note</b> If neither is supported, "en" is returned.
     * @return String with locale in lowercase.<br>
     *         <b>Ex.</b> ru, esmx. 
     */
	public String GetSupportedLanguage() {
		Locale l = mContext.getResources().getConfiguration().locale;
		String country = l.getCountry().toLowerCase(l);
		String language = l.getLanguage().toLowerCase(l);
		// Language plus country is tried first (e.g. "esmx"), then the language alone, then "en".
		if(IsLanguageSupported(language + country)) {
			language += country;
		}
		else if(!IsLanguageSupported(language)) {
			language = "en";
		}
		return language;
	}
    /**
     * Checks is provided language supported.
     * @param language Provided language code.
     * @return <code>true</code> - in case, if this language is supported, 
     *         <code>false</code> - in other case.
     */
	public boolean IsLanguageSupported(String language) {
		boolean res = false;

        if( SupportedFeaturesHelper.isApkExpansionsSupported() ||
            SupportedFeaturesHelper.isOBBPacksSupported() )
        {
            try{
                // With expansion files or OBB packs, a language is supported only if its
                // "localization.<code>.afgpack" can be opened from any source.
                AssetFileDescriptor fd = GetAssetFileDescriptor("localization." + language + ".afgpack", null);
                res = fd != null;
                if (res)
                    fd.close();
            } catch(IOException e){}
            return res;
        }

		res = true;
		// In download mode "en" is always treated as supported.
		if (language.compareToIgnoreCase("en") == 0)
			return res;
		
		String[] urls = ResValuesManager.getUrls(mContext, this);

		String file = null;
		try{
			file = "." + language + ".afgpack";
		} catch (Throwable t){
			Log.e(LOG_TAG, t.getMessage());
			t.printStackTrace();
		}

		if (file == null)
			return false;
		res = false;
		for (int i = 0; i < urls.length; ++i)
		{
			// Example: "ru" matches any URL containing ".ru.afgpack".
			if (urls[i].indexOf(file) != -1)
			{
				res = true;
				break;
			}
		}

		return res;
	}
    /**
     * Gets the language of the current device locale.
     * @return non-empty language code of the current locale.<br> 
     *         Return "en" by default.
     */
	public String GetActualLanguage() {
		Locale l = mContext.getResources().getConfiguration().locale;
		String language = l.getLanguage();
		// An empty language code falls back to "en".
		if(language.length() <= 0) {
			language = "en";
		}
		return language;
	}
    /**
     * Checks whether the PAK files are available (in the assets,
     * in the delivered expansion files or on the SD card).
     * @return <code>true</code> if the data is ready,   
     * 		<code>false</code> otherwise. 
     * @see Test
     */
	public boolean IsDataReady() {
		
		boolean apk_contain_pack_files_as_assets = false;
		try {
			apk_contain_pack_files_as_assets = GameResourcesHasher.IsRawDataIncludedInProject(
					mContext.getAssets().list("Files"));
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// PAK files packed as assets skip every expansion and download check.
		if(apk_contain_pack_files_as_assets)
		{
			return true;
		}

		if(SupportedFeaturesHelper.isApkExpansionsSupported()) {
			// Requires SetOBBSupportHelper to have been called, since the helper is used without a
			// null check here.
			return mOBBSupportHelper.IsExpansionFilesDelivered(m_xAPKS.GetXApksArray());
		}
		else if(CheckIfNeedToDownloadAnyPackFile(ResValuesManager.getUrls(mContext, this)))	{
			return false;		
		}	   
		return true;
	}
    /**
     * Downloads data files to SD card.<br>
     * <B>Notes:</B><br>
     * - If APK Expansions supported <code>runDownload()</code> is used, <code>preDownload()</code> otherwise.
     * @param testContext Test activity that performs the download.
     * @see Test#runDownload()
     * @see Test#preDownload()
     */
	public void DownloadData(Test testContext) {
		// Without a helper, the non-expansion download path runs even when expansions are
		// supported.
		if(mOBBSupportHelper != null
		   && SupportedFeaturesHelper.isApkExpansionsSupported()) {
			testContext.runDownload();
		}
		else
		{
			testContext.preDownload();
		}
	}
    /**
     * Handler of <code>onResume</code> handler of native activity life cycle-bound events.<br>
     * Forwards the <code>onResume</code> event to the obb downloader.
     * @see OBBSupportHelper#onResume()
     */
	public void OnDownloadingResume() { 
		if(mOBBSupportHelper != null
				   && SupportedFeaturesHelper.isApkExpansionsSupported()) {
			mOBBSupportHelper.onResume();
		}
	}
    /**
     * Handler of <code>onStop</code> of native activity life cycle-bound events.<br>
     * Occurs for obb downloader.
     * @see OBBSupportHelper#onStop()
     */
	public void OnDownloadingPause(){
		if(mOBBSupportHelper != null
				   && SupportedFeaturesHelper.isApkExpansionsSupported()) {
			mOBBSupportHelper.onStop();
		}
	}
    /**
     * When downloading process `pause` button was touched.<br>
     * Allow to pause obb downloader.
     * @param b Pause button.
     * @see OBBSupportHelper#pauseTouched(Button)
     */
	public void OnDownloadingPauseTouched(Button b){
		if(mOBBSupportHelper != null
				   && SupportedFeaturesHelper.isApkExpansionsSupported())
		{
			mOBBSupportHelper.pauseTouched(b);
		}			
	}

    /**
     * Crates ParcelFileDescriptor from File.
     * @param file Valid file.
     * @param mode Access mode for ParcelFileDescriptor (e.g. like <code>ParcelFileDescriptor.MODE_READ_ONLY</code>).
     * @return ParselFileDescriptor.
     * @throws IOException
     */
	private final ParcelFileDescriptor GetParcelFileDescriptor(
			File file, 
			int mode) throws IOException 
	{
		return ParcelFileDescriptor.open(file, mode);		
	}

	/**
	 * Obtain storage for expansion zip file.<br>
	 * <b>Note:</b> init only if APK Expansions or OBB packs are supported and if file not already opened.
	 * @throws IOException
	 */
	private final void InitExpansionFile() throws IOException {
		// The zip is opened only once; if opening yielded null, every later call tries again.
		if(mExpansionFile == null) 
		{
			if(SupportedFeaturesHelper.isApkExpansionsSupported()) 
			{
				mExpansionFile = APKExpansionSupport.getAPKExpansionZipFile(
					mContext,
					m_xAPKS.GetXApk(true).mFileVersion,
					m_xAPKS.GetXApk(false).mFileVersion);
				String packageName = mContext.getPackageName();
				File root = Environment.getExternalStorageDirectory();
				File expPath = new File(root.toString() + "/Android/obb/" + packageName);
				
				// This path is only logged; the zip is opened by APKExpansionSupport above.
				String strMainPath = expPath + File.separator + "main." +
					m_xAPKS.GetXApk(true).mFileVersion + "." +
					packageName + ".obb";
				
				Log.w("qqq", "mExpansionFile " + strMainPath);
			}
			else if(SupportedFeaturesHelper.isOBBPacksSupported())
			{
			    // In OBB packs mode the only source is "main.obb" inside the data folder.
			    String[] obbFiles = new String[1];
			    obbFiles[0] = GetDestinationFileName("main.obb");
			    
			    mExpansionFile = APKExpansionSupport.getResourceZipFile(obbFiles);
			}  
		}
	}
    /**
     * Gets description of file given by its name, looking in the data folder,
     * the updatable resources folder, the expansion file and the assets.
     * @param fileName The name of file wich have to be opened.
     * @param resolution Subfolder of the assets "Files" folder, or <code>null</code>.
     * @return Object, that contains description of opened file. 
     * @throws IOException 
     * @see APKExpansionSupport#getAPKExpansionZipFile(Context, int, int)
     * @see APKExpansionSupport#getResourceZipFile(String[])
     * @see ZipResourceFile#getAssetFileDescriptor(String)
     */
	public final AssetFileDescriptor GetAssetFileDescriptor(
			String fileName,
			String resolution) throws IOException {
		// Lookup order is data folder, updatable resources folder, expansion zip, then assets; the
		// first hit wins, so a file on the SD card shadows one packed in the APK.
		AssetFileDescriptor fd = null;
		String filePath = GetDestinationFileName(fileName);
		File dataFile = new File(filePath);
		
		if(dataFile.exists() && dataFile.canRead()) {
				fd = new AssetFileDescriptor(
					GetParcelFileDescriptor(dataFile, ParcelFileDescriptor.MODE_READ_ONLY),
					0L,
					dataFile.length());
			return fd;
		}
		
		if(SupportedFeaturesHelper.isResourcesUpdatable())
		{
			filePath = GetDestinationFilePathForUpdatableResources(fileName);
			File updatableFile = new File(filePath);
			if(updatableFile.exists() && updatableFile.canRead()) 
			{
				fd = new AssetFileDescriptor(
					GetParcelFileDescriptor(updatableFile, ParcelFileDescriptor.MODE_READ_ONLY),
					0L,
					updatableFile.length());
				return fd;
			}
		}
		
		InitExpansionFile();				
		if(mExpansionFile != null) {
			Log.w("qqq", "mExpansionFile " + fileName);
			fd = mExpansionFile.getAssetFileDescriptor(fileName);
				
			if(fd != null)
				return fd;
		}

		String dir;
		if(resolution != null)
			dir = "Files/" + resolution;
		else
			dir = "Files";
		
		// Computed once from the first directory listed, and later calls reuse it whatever
		// resolution they pass.
		if(mIsRawDataIncluded == null)
			mIsRawDataIncluded = GameResourcesHasher.IsRawDataIncludedInProject(mContext.getAssets().list(dir));

		// When false, fd stays null and null is returned.
		if(mIsRawDataIncluded) {
			Log.w("qqq", "Assets dir " + dir + "/" + fileName);
			fd = mContext.getAssets().openFd(dir + "/" + fileName);
		}			

		return fd;
	}
    /**
     * Gets description of file given by its name and caches it.
     * @param filename The name of file wich have to be opened.
     * @param show_exception <code>true</code> then in case, 
     * 			if an IO exception appears, it is logged, if <code>false</code> - don't.
     * @return Object, that contains description of opened file or 
     * 			<code>null</code>.
     */
	public final AssetFileDescriptor GetAssetFileDescriptorByName(
		String filename,
		boolean show_exception) {
		// A null result is cached as null, so a missing file is looked up again on the next call.
		AssetFileDescriptor assets_fd = mAssetsFileDescriptors.get(filename);
		if(assets_fd == null)	{
			try {
				assets_fd = GetAssetFileDescriptor(filename, null);
				mAssetsFileDescriptors.put(filename, assets_fd);
			} catch(IOException e) {
				if(show_exception)	{
					Log.w("Pack Files Manager", "GetAssetFileDescriptor exception---------------------- " + filename);
					e.printStackTrace();
				}
			} catch(NullPointerException e)	{
				Log.e("Pack Files Manager", "NullPointerException at GetAssetFileDescriptorByName " + filename + " : " + e.getMessage());
				e.printStackTrace();
			}
		}
		return assets_fd;
	}
    /**
     * Gets assets and caches file descriptors.<br>
     * Used in test on «close» mechanism.
     * @param filename The name of file.
     * @return File descriptor. 
     */
	public final AssetFileDescriptor GetAssetFileDescriptorForClose(String filename)	{
		AssetFileDescriptor assets_fd = null;
		
		try	{
			// Always opens a fresh descriptor and replaces the cached entry for this name.
			assets_fd = GetAssetFileDescriptor(filename, null);
			mAssetsFileDescriptors.put(filename, assets_fd);
		} catch(IOException e){
			Log.w("gameview", "GetAssetFileDescriptor exception---------------------- " + filename);
			e.printStackTrace();
		}
		
		return assets_fd;
	}
    /**
     * Gets data from an asset for transfer the data to native code. 
     * @param name The name of asset.
     * @return Structure containing information from AssetFileDescriptor. 
     * 			<br> <code>null</code> if FD not found.
     */
	public AssetsFileDescriptorData GetAssetsFileDescriptorData(String name)	{
		AssetFileDescriptor assets_fd = GetAssetFileDescriptorByName(name, true);
		AssetsFileDescriptorData resultData = null;

		if(assets_fd != null) {
		    resultData = new AssetsFileDescriptorData();
		    // Native code gets the raw descriptor plus offset and length, because assets and zip
		    // entries are a slice inside a larger file.
		    resultData.FD = assets_fd.getFileDescriptor();
		    resultData.Offset = assets_fd.getStartOffset();
		    resultData.Length = assets_fd.getLength();
		}
			
		return resultData;
	}
    
    /**
     * Checks, that resources for current screen resolution achievable.
     * @param resolutions Array with IDs.
     * @param id ID, that we will check.
     * @return TRUE, if resources for this resolution available, otherwise FALSE.
     */
    boolean IsPlatformResourcesAvailable(int[] resolutions, int id)
    {
    	for(int i =0; i < resolutions.length; ++i)
    	{
    		if(resolutions[i] == id)
    			return true;
    	}
    	return false;
    }
    
    String GetDisplayResolutionString()
    {
    	return mDisplayResolution;
    }
    
    /**
     * Sets up and checks resolutions.<br>
     * Shows a dialog that finishes the activity if the screen is too small.
     * @param activity Activity whose display is checked.
     * @return <code>true</code> if the resolution is supported, <code>false</code> otherwise.
     */
    public boolean SetUpAndCheckResolutions(Activity activity) 
    {
		int[] resolutions = ResValuesManager.getResolutions(mContext);
        int[] resSize = ResValuesManager.getResourcesSize(mContext);
    	// getResolutions returns flat width,height pairs. Example: {800,480,1280,720} gives two
    	// points plus one spare slot at index 2 that stays null until an unknown display fills it;
    	// resSize uses the same layout.
    	int[] platforms = new int[resolutions.length/2 + 1];

		mResolutions = new Point[resolutions.length/2 + 1];
        mResSize = new Point[resolutions.length/2 + 1];

        int i;
		for(i = 0; i < resolutions.length/2; ++i) {
			mResolutions[i] = new Point(resolutions[i*2], resolutions[i*2+1]);
            mResSize[i] = new Point(resSize[i*2], resSize[i*2+1]);

			platforms[i] = i;
		}
		
		// Getting resolution of device.
		WindowManager wm = activity.getWindowManager();
		Display d = wm.getDefaultDisplay();
		
		// The long side is used as width, so landscape and portrait devices compare alike.
		Integer w = Math.max(d.getWidth(), d.getHeight());
					
		// The first listed resolution's width is the minimum supported long side.
		if(w >= mResolutions[0].x) {
			Integer h = Math.min(d.getWidth(), d.getHeight());	
			
			if(activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
				// For a portrait activity width and height are swapped, so the string reads short
				// side first.
				Integer t = h;	h = w;	w = t;
			}
			
			mDisplayResolution = w + "x" + h;
			
			int platformType = -1;

            // The spare last slot is excluded from matching.
            for(i = 0; i < mResolutions.length - 1; ++i)
			{
				if( w == mResolutions[i].x && h == mResolutions[i].y) {
					platformType = i;
					break;
				}
			}
			
			// Unknown resolution: use the last slot with the display size and the previous resources size.
			if(platformType == -1) {
				platformType = mResolutions.length - 1;
				// An unknown display size goes into the spare slot, and the resources size of the
				// last listed entry is copied into it.
				mResolutions[platformType] = new Point(w,h);
                mResSize[platformType] = new Point(mResSize[platformType - 1].x, mResSize[platformType - 1].y);
			}

			// The extra slot's platforms entry stays 0, so an index equal to the number of listed
			// resolutions is never found and the search falls back one slot. Example: listed
			// 800x480 and 1280x720 with a 1920x1080 display gives slot 2 = 1920x1080, no match at
			// 2, match at 1, so the platform type is 1 and the resolution is "1280x720".
			for(i = platformType; i >= 0; --i) {
				if(IsPlatformResourcesAvailable(platforms, i)) {
					platformType = i;
					break;
				}					
			}
        
			mPlatformType = platformType;
            String[] urlsResolution = ResValuesManager.getUrlsResolutions(mContext);
            if(urlsResolution != null) {
                // Indices past the end of the URL resolutions list use its last entry.
                mUrlResolution = mPlatformType < urlsResolution.length ?
                    urlsResolution[mPlatformType] :
                    urlsResolution[urlsResolution.length - 1];
            }
            
			mResolution = mResolutions[mPlatformType].x + "x" + mResolutions[mPlatformType].y;
			
			Log.w("PackFilesManager", "Platform type=" + mPlatformType + " width=" + mResolutions[platformType].x + " height=" + mResolutions[platformType].y);

			return true;
		}
		else {
	        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
	        // The dialog is not cancelable, so its button, which finishes the activity, is the
	        // only way out; the method returns false while the dialog is showing.
	        builder.setMessage(mContext.getString(R.string.wrong_resolution_message))
	        .setCancelable(false)
	        .setPositiveButton(mContext.getString(R.string.wrong_resolution_button), new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int id) {
	            	activity.finish();
	            }
	        });
	        AlertDialog dialog = builder.create();
	        dialog.show();
		}
		
		return false;
	}

	public int GetTexturesType() {
		return mTexturesType;
	}

	public int GetPlatformType() {
		return mPlatformType;
	}
	
	Point GetPlatformResourceSize(){
		// Valid only after SetUpAndCheckResolutions has returned true.
		return mResSize[mPlatformType];
	}
}
