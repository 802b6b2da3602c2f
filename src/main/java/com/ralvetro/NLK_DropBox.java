/*
 * Exposes a Dropbox account through the NLK_FileSystemProtocol command queue. Most public calls
 * only append an argument list to commandsList, with a command code string at position 0, and the
 * matching ...Async method, given that list's index, reads the arguments back by position and does
 * the work. Results go to the game through OnCommandFinished as "filesystem" events with the
 * stored handle. Authentication starts in DB_Open and completes in onResume, which this object
 * receives after Init registers it as a listener. Most remote paths are curDir plus a name, and
 * local paths are appended to the external storage directory.
 */
package com.ralvetro;

import android.app.Activity;
import android.os.Environment;
import android.util.Log;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class NLK_DropBox extends NLK_FileSystemProtocol
{
	private RalveTroActivity main;
	private long handle;
	/**
	 * Joined without a separator: "/saves/" plus "a.dat" gives "/saves/a.dat", but "/saves" would
	 * give "/savesa.dat".
	 */
	private String curDir = "/";
	private DropboxAPI<AndroidAuthSession> mDBApi;
	
	public NLK_DropBox(RalveTroActivity _main, long _handle)
	{
		main = _main;
		handle = _handle;
	}

	@Override
	public boolean Init()
	{
		// Registers for resume callbacks only when the base Init succeeds; Exit removes the
		// registration.
		boolean ret = super.Init();
		
		if (ret)
		{
			main.onPauseResumeListenerList.add(this);
		}
		
		return ret;
	}

	public void Exit()
	{
		main.onPauseResumeListenerList.remove(this);
	}

	/**
	 * Clears the session immediately and queues code "0" with key, secret, access type and
	 * activity at positions 1 to 4.
	 */
	public boolean Open(String key, String secret, Session.AccessType accesType, Activity acti)
	{
        mDBApi = null;
        
		// The double-brace initializer builds an anonymous ArrayList subclass whose first element
		// is the command code.
		@SuppressWarnings("serial")
		ArrayList<Object> args = new ArrayList<Object>()
		{{
			add("0");
		}};
		
		args.add(key);
		args.add(secret);
		args.add(accesType);
		args.add(acti);
		commandsList.add(args);
		
		return true;
	}
	
	@Override
	public
	void OpenAsync(int index)
	{
		DB_Open((String) commandsList.get(index).get(1),
				(String) commandsList.get(index).get(2),
				(Session.AccessType) commandsList.get(index).get(3),
				(Activity) commandsList.get(index).get(4));
	}
	
	/**
	 * Starts authentication from acti and sets isOpen right away; success is reported later by
	 * checkAutentification, not here.
	 */
	public boolean DB_Open(String key, String secret, Session.AccessType accesType, Activity acti)
	{
		AppKeyPair appKeys = new AppKeyPair(key,secret);
        AndroidAuthSession session = new AndroidAuthSession(appKeys, accesType);
        mDBApi = new DropboxAPI<AndroidAuthSession>(session);
        mDBApi.getSession().startAuthentication(acti);
        isOpen = true;
        return true;
	}
	
	@Override
	public void onResume()
	{
		// Every resume checks authentication, so the first resume after DB_Open completes the
		// login.
		checkAutentification();
	}
	
	/**
	 * Finishes authentication and sends "DropBox Openned" only when the session reports success;
	 * otherwise returns false with no event. Any exception, including a null mDBApi before
	 * DB_Open, is logged and gives false.
	 */
	public boolean checkAutentification()
	{
	    boolean bRet = false;
		try
	    {
	        if (mDBApi.getSession().authenticationSuccessful()) 
	        {
	            try 
	            {
	                mDBApi.getSession().finishAuthentication();
	                mDBApi.getSession().getAccessTokenPair();
	                OnCommandFinished(true, "DropBox Openned");
	                bRet = true;
	            } 
	            catch (IllegalStateException e) 
	            {
	            	bRet = false;
	                Log.i("DbAuthLog", "Error authenticating", e);
	            }
	            
	        }
	    }
	    catch(Exception e)
	    {
	    	Log.i(null, "Error :"+e.getMessage());
	    	bRet = false;
	    }
	    
	    return bRet;
	}
	
	@Override
	public boolean Close() 
	{
		@SuppressWarnings("serial")
		ArrayList<Object> args = new ArrayList<Object>()
		{{
			add("1");
		}};
		
		commandsList.add(args);
		
		return true;
	}
	
	@Override
	public void CloseAsync(int index) 
	{
    	DP_CloseAsync();
	}
	
	/**
	 * Unlinking ends the session, so a new Open is needed before further remote commands.
	 */
	public void DP_CloseAsync() 
	{
		isOpen = false;
	    mDBApi.getSession().unlink();
		OnCommandFinished(true, "DropBox Cerrado");	
	}
	
	@Override
	public boolean PutFile(String localfile, String remotefile) 
	{
		@SuppressWarnings("serial")
		ArrayList<Object> args = new ArrayList<Object>()
		{{
			add("2");
		}};
		
		args.add(localfile);
		args.add(remotefile);
		commandsList.add(args);
		
		return true;
	}
	
	@Override
	public
	void PutFileAsync(int index)
	{
		DB_PutFile((String) commandsList.get(index).get(1),
				   (String) commandsList.get(index).get(2));
	}
	
	/**
	 * Uploads with the file's current length; IO and API failures are sent as events, yet the
	 * return value is still true.
	 */
	public Boolean DB_PutFile(String localfile, String remotefile) 
	{
		try
		{
			// localfile is appended to the storage path string, so it needs a leading separator,
			// e.g. "/game/save.dat".
			File file = new File(Environment.getExternalStorageDirectory()+localfile);
			try (FileInputStream inputStream = new FileInputStream(file)) {
				mDBApi.putFile(curDir+remotefile, inputStream,
						file.length(), null, null);
			}
			OnCommandFinished(true, "Archivo Subido");
		}
		catch(IOException e)
		{
	    	Log.e("", "Error IO :"+e.getMessage());
			OnCommandFinished(false, "Error IO :"+e.getMessage());
		}
		catch (DropboxException e)
		{
	    	Log.e("", "Error DropBox :"+e.getMessage());
	    	OnCommandFinished(false, "Error IO :"+e.getMessage());
		}
		
	    return true;
	}
	
	@Override
	public boolean GetFile(String remotefile, String localfile)
	{
		@SuppressWarnings("serial")
		ArrayList<Object> args = new ArrayList<Object>()
		{{
			add("3");
		}};
		
		args.add(remotefile);
		args.add(localfile);
		args.add(mDBApi);
		commandsList.add(args);
		
		return true;
	}
	
	@Override
	public
	void GetFileAsync(int index)
	{
		DB_GetFile((String) commandsList.get(index).get(1),
				   (String) commandsList.get(index).get(2));
	}
	
	/**
	 * Writes the remote file into external storage, truncating any existing local file; returns
	 * true only on success and, unlike DB_PutFile, also catches other exceptions.
	 */
	public Boolean DB_GetFile(String remotefile, String localfile)
	{
		Boolean retVal = false;
		
        try
        {
            File file = new File(Environment.getExternalStorageDirectory()+localfile);
            try (FileOutputStream outputStream = new FileOutputStream(file)) {
                mDBApi.getFile(curDir+remotefile, null, outputStream, null);
            }
            OnCommandFinished(true, "Archivo Descargado");
            retVal = true;
        } 
        catch(IOException e)
        {
        	Log.e("", "Error IO :"+e.getMessage());
        	OnCommandFinished(false, "Error IO :"+e.getMessage());
        }
        catch (DropboxException e)
        {
        	Log.e("", "Error DropBox :"+e.getMessage());
        	OnCommandFinished(false, "Error DropBox :"+e.getMessage());
        }
        catch(Exception e)
        {
        	Log.e("", "Error  :"+e.getMessage());
        	OnCommandFinished(false, "Error  :"+e.getMessage());
        }
		
        return retVal;
	}
	
	@Override
	public boolean DeleteFile(String file) 
	{
		@SuppressWarnings("serial")
		ArrayList<Object> args = new ArrayList<Object>()
		{{
			add("4");
		}};
		
		args.add(file);
		args.add(mDBApi);
		commandsList.add(args);
		
		return true;
	}
	
	@Override
	public
	void DeleteFileAsync(int index)
	{
		DB_DeleteFile((String) commandsList.get(index).get(1));
	}
	
	/**
	 * Reports and returns false when the API throws, true after a successful delete.
	 */
	public Boolean DB_DeleteFile(String filename)
	{
		try
		{
			mDBApi.delete(curDir+filename);
			OnCommandFinished(true, "Archivo Borrado");
		}
		catch (DropboxException e)
		{
        	Log.e("", "Error DropBox :"+e.getMessage());
        	OnCommandFinished(false, "Error IO :"+e.getMessage());
        	return false;
		}
		
		return true;
	}
	
	/**
	 * mDBApi takes position 1 here, so the names sit at positions 2 and 3, which RenameFileAsync
	 * reads.
	 */
	public boolean RenameFile(String remoteFile, String newFile) 
	{
		@SuppressWarnings("serial")
		ArrayList<Object> args = new ArrayList<Object>()
		{{
			add("5");
		}};
		
		args.add(mDBApi);
		args.add(remoteFile);
		args.add(newFile);
		commandsList.add(args);
		return true;
	}
	
	@Override
	public
	void RenameFileAsync(int index)
	{
		DP_RenameFileAsync((String) commandsList.get(index).get(2),
						   (String) commandsList.get(index).get(3));
	}
	
	/**
	 * Both names resolve against curDir, so this renames within the current directory or moves
	 * into a subpath of it.
	 */
	public void DP_RenameFileAsync(String remoteFile, String newFile) 
	{
		try 
        {
            mDBApi.move(curDir+remoteFile, curDir+newFile);
            OnCommandFinished(true, "Archivo Renombrado");
        }
		catch (DropboxException e) 
        {
        	OnCommandFinished(false, "Error DROPBOX :"+e.getMessage());
        }
	}
	
	@Override
	public boolean CreateDirectory(String file) 
	{
		@SuppressWarnings("serial")
		ArrayList<Object> args = new ArrayList<Object>()
		{{
			add("6");
		}};
		
		args.add(file);
		commandsList.add(args);
		
		return true;
	}
	
	@Override
	public
	void CreateDirectoryAsync(int index)
	{
		DB_CreateDirectoryAsync((String) commandsList.get(index).get(1));
	}
	
	public void DB_CreateDirectoryAsync(String file)
	{
		try
		{
			mDBApi.createFolder(curDir+file);
			OnCommandFinished(true, "Directorio Creado");
		}
		catch (DropboxException e)
		{
        	Log.e("", "Error DropBox :"+e.getMessage());
        	OnCommandFinished(false, "Error DropBox :"+e.getMessage());
		}
	}
	
	@Override
	public boolean RemoveDirectory(String dir) 
	{
		@SuppressWarnings("serial")
		ArrayList<Object> args = new ArrayList<Object>()
		{{
			add("7");
		}};
		
		args.add(dir);
		commandsList.add(args);
		
		return true;
	}
	
	@Override
	public
	void RemoveDirectoryAsync(int index)
	{
		DP_RemoveDirectoryAsync((String) commandsList.get(index).get(1));
	}
	
	/**
	 * Removes the folder with the same delete call used for single files.
	 */
	public void DP_RemoveDirectoryAsync(String dir) 
	{
		try 
        {
            mDBApi.delete(curDir+dir);
            OnCommandFinished(true, "Directorio Borrado");
        }
		catch (DropboxException e) 
        {
        	OnCommandFinished(false, "Error DROPBOX :"+e.getMessage());
        }
	}
	
	/**
	 * flags travels as a string in the command list and is parsed back in DB_FindFilesAsync.
	 */
	@Override
	public boolean FindFiles(String dir, String key, int flags)
	{
		@SuppressWarnings("serial")
		ArrayList<Object> args = new ArrayList<Object>()
		{{
			add("10");
		}};
		
		args.add(dir);
		args.add(key);
		args.add(""+flags);
		commandsList.add(args);
		
		return true;
	}
	
	@Override
	public
	void FindFilesAsync(int index) 
	{
		DB_FindFilesAsync((String) commandsList.get(index).get(1),
						  (String) commandsList.get(index).get(2),
						  (String) commandsList.get(index).get(3));
	}
	
	public void DB_FindFilesAsync(String dir, String key, String flags) 
	{
		int _flags = Integer.parseInt(flags);
	    String pattern = WildcardToRegex(key);
        // Each search starts from an empty list, so results are never merged with an earlier one.
        FilesList.clear();
        boolean ret = getFilesDir(dir, pattern, _flags);
		OnCommandFinished(ret, ret ? "Find Files End" : "Find Files Error");	
	}
	
	/**
	 * Recursively collects files whose names match key, plus subdirectories when flags selects
	 * them; dir must end with "/" since names are appended to it. With dir "/" a match may add
	 * "/a.dat" and "/sub/b.dat". Any failure aborts with false and keeps entries found so far.
	 */
	public boolean getFilesDir(String dir, String key, int flags)
	{
		boolean isDirectory = false;
		
		// An exact comparison: flags with any other bit set do not list directories.
		if (flags == NLK_FFI_ATTRIBUTE_DIRECTORY)
		{
			isDirectory = true;
		}
		
		try
		{
			DropboxAPI.Entry metadata = mDBApi.metadata(dir, 0, "", true, null);
			for (DropboxAPI.Entry e: metadata.contents)
			{
				if (e.isDeleted)
				{
					// Solo tengo en cuenta los ficheros que no han sido borrados
					continue;
				}
				
				// String.matches needs the whole name to fit the converted pattern, not just a
				// part of it.
				if (e.isDir == false)
				{
					// Solo busco por nombre los ficheros, no los directorios
					if (e.fileName().matches(key))
					{
						FilesList.add(dir+e.fileName());
					}
				}
				else
				{
					if (e.fileName().equalsIgnoreCase(".") == false &&
						e.fileName().equalsIgnoreCase("..") == false)
					{
						if (e.isDir)
						{
							if (isDirectory)
							{
								FilesList.add(dir+e.fileName());
							}
							// A failed subfolder listing ends the whole search with false.
							if (!getFilesDir(dir+e.fileName()+"/", key, flags)) return false;
						}
					}
				}
			}
		}
		catch (DropboxException e)
		{
	    	Log.e(null, "Error DropBox:"+e.getMessage());
	    	return false;
		}
		catch (Exception e)
		{
			return false;
		}
		return true;
	}
	
	/**
	 * Returns "" at once; the directory arrives later as the message of the COMMAND_FINISHED event
	 * for code "9".
	 */
	@Override
	public String GetDirectory() 
	{
		@SuppressWarnings("serial")
		ArrayList<Object> args = new ArrayList<Object>()
		{{
			add("9");
		}};
		
		commandsList.add(args);
		
		return "";
	}
	
	@Override
	void GetDirectoryAsync(int index)
	{
		DB_GetDirectoryAsync();
	}
	
	void DB_GetDirectoryAsync()
	{	
	    OnCommandFinished(true, curDir);
	}
	
	@Override
	public boolean SetDirectory(String dir) 
	{
		@SuppressWarnings("serial")
		ArrayList<Object> args = new ArrayList<Object>()
		{{
			add("8");
		}};
		
		args.add(dir);
		commandsList.add(args);
		
		return true;
	}
	
	@Override
	void SetDirectoryAsync(int index)
	{
		DB_SetDirectoryAsync((String) commandsList.get(index).get(1));
	}
	
	/**
	 * The path is not checked against the server; later commands simply prefix it.
	 */
	void DB_SetDirectoryAsync(String dir)
	{
		curDir = dir;
	    OnCommandFinished(true, "Nuevo Directorio Establecido");
	}
	
	public void OnCommandFinished(Boolean r, String error) 
	{
		Log.i(null,error);
		main.DoEvent("filesystem", "COMMAND_FINISHED", "@I" + (r ? 0 : 1) + "|@@" + error, handle);
	}
	
}
