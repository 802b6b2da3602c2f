package com.ralvetro;

import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Interactive file transfer using ftp, smb, or any other protocol
 *
 */
public abstract class NLK_FileSystemProtocol extends OnPauseResumeListener {
	
	/**
	 * Command codes match the integer parsed from element 0 of each queued command list, which
	 * must be a String; any other type throws ClassCastException and that command fails.
	 */
	final int COMMAND_OPEN = 0;
	final int COMMAND_CLOSE = 1;
	final int COMMAND_PUT_FILE = 2;
	final int COMMAND_GET_FILE = 3;
	final int COMMAND_DELETE_FILE = 4;
	final int COMMAND_RENAME_FILE = 5;
	final int COMMAND_CREATE_DIRECTORY = 6;
	final int COMMAND_REMOVE_DIRECTORY = 7;
	final int COMMAND_SET_DIRECTORY = 8;
	final int COMMAND_GET_DIRECTORY = 9;
	final int COMMAND_FIND_FILES = 10;
	/**
	 * Attribute values for FindFiles file_flags; any combining scheme belongs to the
	 * implementation.
	 */
	final int NLK_FFI_ATTRIBUTE_ARCHIVE = 0;
	final int NLK_FFI_ATTRIBUTE_DIRECTORY = 1;
	final int NLK_FFI_ATTRIBUTE_SYSTEM = 2;
	final int NLK_FFI_ATTRIBUTE_HIDDEN = 3;
	/**
	 * Each entry is one queued command: element 0 is the command code as a String, and the rest
	 * are read by the matching *Async method through its index. Commands are added from the
	 * engine's thread and removed only by the command thread, so the list is synchronized.
	 */
	List<ArrayList<Object>> commandsList;
	ArrayList<String> FilesList;
	/**
	 * Read on every pass of the command loop; once set, the thread runs what is still queued and
	 * then leaves the loop.
	 */
	protected volatile boolean isFinish = false;
	Thread thread;
	protected boolean isOpen = false;
	
	/**
	 * This is a method returning void, not a constructor, so nothing calls it when an instance is
	 * created.
	 */
	void NLK_FileSystemProtocol(){
	}
	
	/**
	 * Stops the command thread and closes an open session
	 */
	void Finish(){
		// The close is queued first, so the command thread runs it before it stops.
		if(isOpen){
			Close();
		}
		isFinish = true;
	}
	
	/**
	 * Init / Setup: creates the lists and starts the command thread
	 * @return	: true once the thread has started
	 */
	boolean Init(){
		
		// Both lists must exist before the thread starts, because the loop reads commandsList at
		// once.
		FilesList = new ArrayList<String>();
		commandsList = Collections.synchronizedList(new ArrayList<ArrayList<Object>>());
		
		// The thread waits briefly whenever the queue is empty, until isFinish is set and the queue
		// is done.
		thread = new Thread(new Runnable()
        {
        	public void run() 
            {
                while (!isFinish || !commandsList.isEmpty()){
                	if (commandsList.isEmpty()){
                		try { Thread.sleep(10); } catch (InterruptedException e) { }
                	}
                	// Each handler gets index i and its command is then removed, so the next
                	// command shifts down to i and runs next: each runs once, in the order queued.
                	for (int i=0; i<commandsList.size();){
                		try {
	                		// A non-numeric code throws NumberFormatException, goes to the catch,
	                		// and the command is removed.
	                		int command = Integer.parseInt((String)commandsList.get(i).get(0));
	                		switch (command){
	                			case COMMAND_OPEN:
	                				OpenAsync(i);
	                				// Removal happens after the handler returns, so the *Async
	                				// method may read its arguments through pos only during the
	                				// call.
	                				commandsList.remove(i);
	            					break;
	            					
	                			case COMMAND_CLOSE:
	            					CloseAsync(i);
	            					commandsList.remove(i);
	            					break;
	            					
	                			case COMMAND_PUT_FILE:	
	                				PutFileAsync(i);
	                				commandsList.remove(i);
	            					break;
	            					
	                			case COMMAND_GET_FILE:
	                				GetFileAsync(i);
	                				commandsList.remove(i);
	            					break;
	            					
	                			case COMMAND_DELETE_FILE:
	                				DeleteFileAsync(i);
	                				commandsList.remove(i);
	            					break;
	            					
	                			case COMMAND_RENAME_FILE:
	            					RenameFileAsync(i);
	            					commandsList.remove(i);
	            					break;
	            					
	                			case COMMAND_CREATE_DIRECTORY:
	            					CreateDirectoryAsync(i);
	            					commandsList.remove(i);
	            					break;
	            					
	                			case COMMAND_REMOVE_DIRECTORY:
	            					RemoveDirectoryAsync(i);
	            					commandsList.remove(i);
	            					break;
	            					
	                			case COMMAND_SET_DIRECTORY:
	            					SetDirectoryAsync(i);
	            					commandsList.remove(i);
	            					break;
	            					
	                			case COMMAND_GET_DIRECTORY:
	            					GetDirectoryAsync(i);
	            					commandsList.remove(i);
	            					break;
	            					
	                			case COMMAND_FIND_FILES:
	            					FindFilesAsync(i);
	            					commandsList.remove(i);
	            					break;
	            					
	                			default:
	                				commandsList.remove(i);
	                		}
                		}
                		catch(Exception e){
                			// Any exception from a handler lands here too, so a failing command is
                			// reported as failed and dropped, never retried.
                			Log.i(null, "Error :" + e.getMessage());
                			OnCommandFinished(false, "Error :" + e.getMessage());
                			commandsList.remove(i);
                		}
                	}
            	}
            }
		});
			
		// Start thread
		thread.start();
		
		return true;
	}
	
	/**
	 * Should be implemented in the child class for real open implementation (LAN, Internet).
	 * @param user
	 * @param pwd
	 * @param appKey
	 * @return true if success
	 */
	boolean Open(String user, String pwd, String appKey){
		// The base version does nothing and returns false; subclasses override it to do the real
		// work.
		return false;
	}
	
	/**
	 * Close session
	 * @return
	 */
	boolean Close(){
		return false;
	}
	
	/**
	 * Transfer local file to remote
	 * @param local_file	: (File Full Path)
	 * @param remote_file	: (File Full Paath)
	 * @return false on failed, true if success
	 */
	boolean PutFile(String local_file, String remote_file){
		return false;
	}
	
	/**
	 * Transfer remote file to local
	 * @param remote_file	: (File Full Paath)
	 * @param local_file	: (File Full Path)
	 * @return false on failed, true if success
	 */
	boolean GetFile(String remote_file, String local_file){
		return false;
	}
	
	/**
	 * Delete remote file
	 * @param remote_file	:(File)
	 * @return false on failed, true if success
	 */
	boolean DeleteFile(String remote_file){
		return false;
	}	
	
	/**
	 * create remote dir
	 * @param path			: (Path)
	 * @return false on failed, true if success
	 */
	boolean CreateDirectory(String path){
		return false;
	}
	
	/**
	 * remove remote dir
	 * @param path			: (Path)
	 * @return false on failed, true if success
	 */
	boolean RemoveDirectory(String path){
		return false;
	}
	
	/**
	 * set remote working directory
	 * @param path			: (Path)
	 * @return false on failed, true if success
	 */
	boolean SetDirectory(String path){
		return false;
	}
	
	/**
	 * get current working directory
	 * @return current directory
	 */
	String GetDirectory(){
		// The base version returns an empty string, so an empty result can mean either no
		// directory or no implementation.
		return "";
	}
	
	/**
	 * find files and directories at specified path
	 * @param path			: (Path)
	 * @param filter		: (Wildcard Filter)
	 * @param file_flags	: (Combined Values for file type)
	 * @return false if can't continue 
	 */
	boolean FindFiles(String path, String filter, int file_flags){
		return false;
	}
	
	/**
	 * Turns a FindFiles wildcard filter into the regex that String.matches applies to a whole name:
	 * each '*' matches any run of characters, each '?' any one character, and the rest is literal.
	 * For example, "a*.p?g" matches "abc.png" but not "abcpng".
	 */
	static String WildcardToRegex(String filter){
		return "\\Q" + filter.replace("*", "\\E.*\\Q").replace("?", "\\E.\\Q") + "\\E";
	}
	
	/** 
	 * at the end of FindFiles(), must call it manually, because result is string pointer
	 * @return results of FindFiles(), is a tab separated string
	 */
	String GetFindFilesResult(){
		// The result is a single tab-separated string, so names containing a tab cannot be told
		// apart from separate entries.
		return TextUtils.join("\t", FilesList);
	}

	/**
	 * Should be implemented in the child class to finish callback.
	 * @param r: true if success
	 */
	void OnCommandFinished(Boolean r, String error){
	}
	
	/**
	 * Implemented in the child class; called from the command thread with the index of the queued command
	 */
	abstract void OpenAsync(int pos);
	abstract void CloseAsync(int pos);
	abstract void PutFileAsync(int pos);
	abstract void GetFileAsync(int pos);	
	abstract void DeleteFileAsync(int pos);
	abstract void RenameFileAsync(int pos);
	abstract void CreateDirectoryAsync(int pos);
	abstract void RemoveDirectoryAsync(int pos);
	abstract void SetDirectoryAsync(int pos);
	abstract void GetDirectoryAsync(int pos);
	abstract void FindFilesAsync(int pos);
}
