/*
 * When the cloud connector is active, this class takes the catalog document from the main database
 * and writes its catalog text to the local catalog file. It then lists the managed systems and
 * runs invscout for each one that passes the co-management and blacklist checks. Next it uploads
 * the .mup files whose serial suffix matches a processed system, one database document per file.
 * Finally it merges the uploaded names into the catalog document's mupfileslist. Any exception
 * that reaches run is logged and marks the instance as failed.
 */
package app;

import com.cloudant.client.api.Database;
import com.cloudant.client.api.model.Response;
import com.cloudant.client.org.lightcouch.CouchDbException;
import com.cloudant.client.org.lightcouch.DocumentConflictException;
import com.cloudant.client.org.lightcouch.NoDocumentException;
import com.google.common.io.CharStreams;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import exceptions.DatabaseException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import status.State;

public class IOAdapterRunnable implements Runnable{

	private static final Logger LOGGER = LoggerFactory.getLogger(IOAdapterRunnable.class);
	public static final String CATALOG_FILE="/var/adm/invscout/microcode/catalog.mic";
	
	public static final String LSSYSCFG_CMD="/opt/hsc/bin/lssyscfg -r sys -F name,state,type_model,serial_num";
	public static final String MUP_FILES_PATH="/var/adm/invscout/";
	public static final String MUP_FILE_TYPE=".mup";
	public static final String INVSCOUT_CMD="/usr/sbin/invscout";
	public static final String LSCOMGMT_CMD="/opt/hsc/bin/lscomgmt";
	public static final String CATALOGFILES = "catalogfiles";
	public static final String MUPFILESLIST = "mupfileslist";
	/**
	 * These indexes follow the field order requested by LSSYSCFG_CMD (name, state, type_model,
	 * serial_num) after a line is split on commas.
	 */
	public static final byte CEC_NAME_INDEX = 0;
	public static final byte CEC_STATE_INDEX = 1;
	public static final byte CEC_TYPE_MODEL_INDEX = 2;
	public static final byte CEC_SERIAL_NUMBER_INDEX = 3;
	public static final String CATALOG_FILE_NAME = "catalog.mic";

	/**
	 * Set when a run fails, so that the task that started it can report the failure.
	 */
	private volatile boolean failed = false;

	/**
	 * The flag is only ever set to true, so an instance that failed once keeps reporting failure
	 * if it is run again.
	 */
	public boolean isFailed() {
		return failed;
	}
	
	@Override
	public void run() {
        try {
        	// In any other connector state the run does nothing and the failed flag stays false.
        	if(Application.cloudConnectorStatus.getState().equals(State.ACTIVE)) {
        		LOGGER.info("Fetching the catalog file from the DB");
            	JSONObject catalogFileObject = updateCatalogFile();
            	// Without the document nothing is uploaded, as no uploaded name could be recorded.
            	if (catalogFileObject == null) {
            		throw new DatabaseException("The catalog document could not be read");
            	}
            	LOGGER.info("copied the latest catalog file to HMC");
            	// generateMupFiles returns null when no local catalog file exists, and
            	// uploadMupFiles then returns an empty list. The catalog document is still
            	// rewritten in that case, keeping its previously recorded names.
            	List<String> filesList  = uploadMupFiles(generateMupFiles());
            	updateCatalogWithMupFilesList(catalogFileObject, filesList);
        	}
        }
        catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            failed = true;
        }
	}
	
	
	
	/**
	 * @param catalogFileObject
	 * @param filesList
	 * : This method , after uploading the files to DB , them are using this method to update the file names to the Catalog document.
	 */
	private void updateCatalogWithMupFilesList(JSONObject catalogFileObject, List<String> filesList) {
		// With no database instance the merge and write are skipped silently.
		Database db = Application.database.getMainDataBaseInstance();
		if (db != null) {
			JSONArray mupFilesList = null;
			if(catalogFileObject.has(MUPFILESLIST)) {
				mupFilesList = catalogFileObject.getJSONArray(MUPFILESLIST);
			}
			LOGGER.info("before mupFilesList :"+mupFilesList);
			// The names uploaded in this run come first, and older names from the document are
			// appended unless already present. For example, a document list [a,b] and uploaded
			// [b,c] give [b,c,a]. The caller's list is modified in place.
			for(int i=0;mupFilesList!=null && i < mupFilesList.length();i++) {
				String mupFileName = (String) mupFilesList.get(i);
				if(filesList.contains(mupFileName)) {
					LOGGER.info(" we already have mupFileName :"+mupFileName);
					continue;
				}else {
					LOGGER.info(" adding the mupFileName :"+mupFileName);
					filesList.add(mupFileName);
				}
			}
			LOGGER.info("After mupFilesList :"+mupFilesList);
			catalogFileObject.put(MUPFILESLIST, new JSONArray(filesList));
			// The object was parsed from the fetched document, so it keeps that document's _id and
			// _rev, and db.update writes a new revision of the same document. A conflicting update
			// propagates to run and marks the run failed.
			JsonObject gson = new JsonParser().parse(catalogFileObject.toString()).getAsJsonObject();
			Response response = db.update(gson);
			LOGGER.info(response.getId()+" : "+response.getRev());
		}

		
	}

	/**
	 * Returns the raw JSON text of the document with the given id. It returns null when there is
	 * no database, the document is absent, or a database error matches neither the
	 * proxy-authentication case nor the connect case. Those two cases are rethrown as
	 * DatabaseException to the caller.
	 */
	public String getMupDocument(String mupFileID) throws IOException{
		Database db = Application.database.getMainDataBaseInstance();
		if(db!=null) {
			InputStream inputStream = null;
			try {
				inputStream = db.find(mupFileID);
				// The stream is decoded as UTF-8, and the finally block closes it whether or not
				// reading succeeds.
				return CharStreams.toString( new InputStreamReader( inputStream, "UTF-8" ) );
			}
			catch (NoDocumentException nde) {
				LOGGER.error(nde.getMessage(), nde);
			}
			catch (CouchDbException cde) {
				LOGGER.error(cde.getMessage(), cde);
				// A plain IOException cause is checked for a proxy-authentication message, and a
				// ConnectException cause for a connection message. Any other cause falls through
				// to return null.
				if(cde.getCause() instanceof IOException && !(cde.getCause() instanceof ConnectException)) {
					IOException ioe = (IOException)cde.getCause();
					if(ioe.getMessage().contains("Failed to authenticate with proxy"))
						throw new DatabaseException("Failed to authenticate with proxy");
				}
				else if(cde.getCause() != null && cde.getCause() instanceof ConnectException && cde.getCause().getMessage().contains("Failed to connect to"))
					throw new DatabaseException("Failed to connect to");
			}
			finally {
				if(inputStream != null) {
					inputStream.close();
				}
			}
		}
		return null;
	}
	
	/**
	 * Method to get the list of MUP file document IDs
	 * @return
	 * @throws IOException
	 */
	public List<String> fetchMupFilesIDList() throws IOException {
		List<String> mupDocIds = new ArrayList<>();		

		Database db = Application.database.getMainDataBaseInstance();
		if (db != null) {
			// Every document id in the main database is fetched and logged, then filtered here by
			// the "mup-" prefix.
			List<String> allDocIds = db.getAllDocsRequestBuilder().build().getResponse().getDocIds();
			LOGGER.info("[MUP]: all document ids from main db: " + Arrays.toString(allDocIds.toArray()));
			for (String s : allDocIds) {
				if (s.startsWith("mup-")) {
					mupDocIds.add(s);
				}
			}
			LOGGER.info("[MUP]: Mup document IDs from main db: " + Arrays.toString(mupDocIds.toArray()));
		}
		return mupDocIds;
	}


	/**
	 * Fetches the catalog document from the DB and writes its content to the local catalog file.
	 * @return the catalog document, or null if it could not be read
	 */
	private JSONObject updateCatalogFile() {
		JSONObject object = null;
		Database db = Application.database.getMainDataBaseInstance();
		if(db!=null) {
			String content = null;
			try {
				content = getMupDocument(CATALOGFILES);
			} catch (NoDocumentException | IOException e) {
				LOGGER.error(e.getMessage(), e);
			}
			if(content!=null) {
				// The document's catalogfiles field holds the whole catalog text as a string. A
				// missing field makes get throw, which ends the run as failed.
				object = new JSONObject(content);
				String catalogContent = (String) object.get(CATALOGFILES);
				if(checkForCatalogFile()) {
					File catalog = new File(CATALOG_FILE);
					catalog.delete();
				}
				// getBytes uses the platform default charset.
				byte[] bytes = catalogContent.getBytes();
				File catalog = new File(CATALOG_FILE);
				try (FileOutputStream fop = new FileOutputStream(catalog)) {
					catalog.createNewFile();
					fop.write(bytes);
					fop.flush();
					fop.close();
					LOGGER.info("Updated the local catalog.mic file");
				}catch (IOException e) {
					LOGGER.error(e.getMessage(), e);
				}
			}
		}
		return object;
	}


	/**
	 * @param mupFiles
	 * : This function is responsible for uploading MUP catalog files to DB.
	 */
	public List<String> uploadMupFiles(List<File> mupFiles) {
		// Returns the names of the files that were saved or updated; a file whose upload fails is
		// left out.
		List<String> updMupFilesList = new ArrayList<String>();
		Database db = Application.database.getMainDataBaseInstance();
		LOGGER.info("mupFiles :"+mupFiles);
		if(db!=null && mupFiles!=null) {
			// The file name is the document id and also the field that holds the file text. For
			// x_1.mup this gives {"_id":"x_1.mup","x_1.mup":"<contents>"}. An existing document
			// keeps its other fields and its _rev, so update replaces only this field.
			for(Iterator<File> iterator = mupFiles.iterator();iterator.hasNext();) {
				File file = iterator.next();
				String mupFileId = null;
				try {
					mupFileId = file.getName();
					// Returns null when the document is absent, which selects the save path below.
					String content = checkForMupFile(mupFileId);
					if(content!=null) {
						JSONObject object = new JSONObject(content);
						object.put(mupFileId, new String(Files.readAllBytes(file.toPath())));
						JsonObject gson = new JsonParser().parse(object.toString()).getAsJsonObject();
						Response response = db.update(gson);
						LOGGER.info(response.getId()+" : "+response.getRev());
						updMupFilesList.add(mupFileId);
					}else {
						LOGGER.info("Mup File "+ mupFileId +" is not present in the DB.");
						JsonObject json = new JsonObject();
						json.addProperty("_id", mupFileId);
						json.addProperty(mupFileId,new String(Files.readAllBytes(file.toPath())));
						Response response = db.save(json);
						LOGGER.info(response.getId()+" : "+response.getRev());
						updMupFilesList.add(mupFileId);
					}
				} catch (DocumentConflictException | NoDocumentException | JSONException | IOException e) {
					LOGGER.error(e.getMessage(), e);
					LOGGER.info("Exception recieved from Cloudant so createing new Document");
				}   
			}
			
		}
		return updMupFilesList;
	}
	
	/**
	 * @param mupFileId
	 * @throws IOException 
	 */
	private String checkForMupFile(String mupFileId) throws IOException {
		String content = null;
		try {
			content = getMupDocument(mupFileId);
		} catch (NoDocumentException e) {
			LOGGER.error(e.getMessage(), e);
		}
		return content;
	}



	/**
	 * Runs invscout for every eligible CEC and collects the matching MUP files.
	 * @return the MUP files, or null if there is no local catalog file
	 */
	private List<File> generateMupFiles() {
		List<File> mupFilesList = null ;
		List<String> cecSNList = new ArrayList<String>();
		if(checkForCatalogFile()) {
			List<String> cecsList = getConnectedCecsInfo(LSSYSCFG_CMD);
			for(Iterator<String> iterator = cecsList.iterator();iterator.hasNext();) {
				String cecLine = iterator.next();
				String[] cecDetails = cecLine.split(",");
				// The co-management check runs first, so the blacklist lookup happens only for
				// systems that pass it.
				if(checkForCoMgmtMode(cecDetails) && !checkForBlackList(cecDetails)) {
					// run invscout command.
					boolean invscoutResult = executeInvScoutCmd(cecDetails);
					LOGGER.info("invscoutResult :"+invscoutResult);
					// The serial is recorded even when invscout exits non-zero, so any .mup files
					// already on disk for that system are still uploaded.
					cecSNList.add(cecDetails[CEC_SERIAL_NUMBER_INDEX]);
				}else {
					LOGGER.info("CEC Details :"+cecLine);
					LOGGER.info("CEC is not in proper state , may be it is in slave mode or in black list" );
					continue;
				}
			}
			LOGGER.info("cecSNLIST "+cecSNList);
			mupFilesList = getMupFilesList(cecSNList);
			
		}
		return mupFilesList;
	}



	/**
	 * @param cecDetails
	 * @return
	 */
	private boolean checkForBlackList(String[] cecDetails) {
		// The blacklist key joins type_model and serial with an asterisk; type model TM and serial
		// SN give "TM*SN".
		return Application.blackListManager.isEntryInBlacklist(cecDetails[CEC_TYPE_MODEL_INDEX]+"*"+cecDetails[CEC_SERIAL_NUMBER_INDEX]);
	}



	/**
	 * Returns the MUP files whose serial number suffix is in the given list.
	 */
	private List<File> getMupFilesList(List<String> cecSNList) {
		List<File> mupFilesList = new ArrayList<File>();
		String fileName = null;
		File mupFilesdir = new File(MUP_FILES_PATH);
		// Only directory entries whose names end in .mup are listed.
		File[] files = mupFilesdir.listFiles((dir, name) -> name.endsWith(MUP_FILE_TYPE));
		String serialNumber = null;
		for(int i=0;i<files.length;i++) {
			fileName = files[i].getName();
			// The serial is the text between the last underscore and the last ".mup".
			// "a_b_1234.mup" gives "1234", and a name with no underscore such as "1234.mup" also
			// gives "1234", because lastIndexOf returns -1.
			serialNumber = fileName.substring(fileName.lastIndexOf("_")+1,fileName.lastIndexOf(MUP_FILE_TYPE));
			if(cecSNList.contains(serialNumber)) {
				mupFilesList.add(files[i]);
			}
		}
		LOGGER.info("cec SN List :"+cecSNList);
		LOGGER.info("files List :"+mupFilesList);
		return mupFilesList;
	}



	/**
	 * @param cecDetails
	 * @return
	 */
	private boolean executeInvScoutCmd(String[] cecDetails) {
		boolean result = false;
		Process process;
		// The command is a single string, so exec splits it on whitespace. The method waits for
		// the process and reports success only for exit code 0; its output is not read, and an
		// interrupt makes it return false.
		String cmd = INVSCOUT_CMD+" -m "+ cecDetails[CEC_TYPE_MODEL_INDEX] + " -s "+cecDetails[CEC_SERIAL_NUMBER_INDEX];
		try {
			LOGGER.info("Invscout command : "+cmd);
			process = Runtime.getRuntime().exec(cmd);
			process.waitFor();
			if (process.exitValue() == 0) {
				result = true;
			}else {
				result = false;
			}
		} catch (IOException | InterruptedException e) {
			LOGGER.error(e.getMessage(), e);
		}
		return result;
		
	}



	/**
	 * Checks whether the local catalog file exists.
	 */
	private boolean checkForCatalogFile() {
		File catalog = new File(CATALOG_FILE);
		return catalog.exists();
	}



	/**
	 * @param cecDetails
	 * @return
	 */
	public boolean checkForCoMgmtMode(String[] cecDetails) {
		boolean result = false;
		Process process;
		// The command targets the managed system by its name field, which is one argument even
		// when it holds spaces.
		String[] cmd = {LSCOMGMT_CMD, "-m", cecDetails[CEC_NAME_INDEX], "-F", "is_master"};
		try {
			LOGGER.info("cmd :"+String.join(" ", cmd));
			process = Runtime.getRuntime().exec(cmd);
			process.waitFor();
			if (process.exitValue() == 0) {
				try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
					// Concatenating readLine's result turns a missing first line into "null".
					// Empty output therefore counts as master, like "1"; a non-zero exit or any
					// other first line gives false.
					String strReadLine = ""+reader.readLine();
					if ("null".equals(strReadLine) || "1".equals(strReadLine)) {
						result = true;
					}
				}
			}else {
				result = false;
			}
		} catch (IOException | InterruptedException e) {
			LOGGER.error(e.getMessage(), e);
		}
		return result;
	}
	
	/**
	 * @param cmd
	 * @return
	 */
	public List<String> getConnectedCecsInfo(String cmd) {
		ArrayList<String> listOfCecs = new ArrayList<>();
		Process process;
		LOGGER.info("cmd : "+cmd);
		try {
			process = Runtime.getRuntime().exec(cmd);
			process.waitFor();
			LOGGER.info("proces Value :"+process.exitValue());
			if (process.exitValue() == 0) {
				try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
					String strReadLine = null;
					while ((strReadLine = reader.readLine()) != null) {
						if (strReadLine != null
								&& (strReadLine.contains("Operating") || strReadLine.contains("Standby"))) {
							listOfCecs.add(strReadLine);
							strReadLine = null;
						}
					}
				}
			}
		} catch (IOException | InterruptedException e) {
			LOGGER.error(e.getMessage(), e);
		}
		return listOfCecs;
	}

}
