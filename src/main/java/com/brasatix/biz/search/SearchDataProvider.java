/*
 * Offers the same search to the platform search framework as a read-only content provider of
 * suggestion rows. On creation, if the polling service is not yet running, it starts that service
 * and loads user settings. Each query runs SearchController.search on the URI's last path segment
 * and turns each hit into a cursor row. Each row carries a type code in the intent data column and
 * the record key in the extra data column, using the same codes that SearchController.showResult
 * switches on.
 */
package com.brasatix.biz.search;

import app.collect.SortableList;
import app.forms.Form;
import app.job.Job;
import app.location.Location;
import app.message.Message;
import app.resources.TextResources;
import app.timecard.ManagedWorker;
import app.util.FileLogger;
import app.util.Logger;
import app.util.UserSettings;
import app.di.ServiceManager;
import persistence.SqlCipherPersistenceProvider;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

public class SearchDataProvider extends ContentProvider
{
	
	/**
	 * The provider accepts no writes: delete and update report zero rows and insert returns null.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		return 0;
	}

	@Override
	public String getType(Uri uri)
	{
		return "vnd.android.cursor.item/vnd.fieldapp.fieldappData";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		return null;
	}

	@Override
	public boolean onCreate()
	{	
		try{
			// The store is opened only when no polling service exists or it is inactive, so a
			// service that is already running is reused.
			if((ServiceManager.getInstance().getPollingService() == null) || ( !(ServiceManager.getInstance().getPollingService()).isActive())){
				if(!Logger.isProviderSet()) { //might already have been initialized
					Logger.setProvider(new FileLogger());
				}
				// The polling service is configured with the SqlCipher-backed persistence provider
				// over this provider's context before it is started.
				ServiceManager.getInstance().setPollingConfig(new SqlCipherPersistenceProvider(this.getContext()));
				ServiceManager.getInstance().startService(ServiceManager.getInstance().getPollingService());				
				UserSettings.loadSettings();
			}
		} catch(Exception ex) {
			// Startup failures are only printed; onCreate returns true either way.
			System.out.println("<----------------- Error in starting the SearchProvider........");
		}
		 
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder)
	{
		String searchString = uri.getLastPathSegment();
		
		// 50 is only the cursor's starting capacity, not a limit on the number of rows.
		MatrixCursor cursor = new MatrixCursor(new String[] {
			    "_ID",
			    SearchManager.SUGGEST_COLUMN_TEXT_1,
			    SearchManager.SUGGEST_COLUMN_TEXT_2,
			    SearchManager.SUGGEST_COLUMN_INTENT_DATA,
			    SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA,
			    SearchManager.SUGGEST_COLUMN_SHORTCUT_ID
			}, 50);
		
		SortableList results = SearchController.search(searchString);
		
		for (Object obj : results)
		{
			if (obj instanceof Job)
			{
				// _ID is the running row count, so rows are numbered 0, 1, 2 in result order. The
				// short value 1 marks a job. Locations use their GUID as the key instead of getId.
				cursor.addRow(new Object[]{cursor.getCount(), ((Job)obj).getDisplayName(), TextResources.getInstance().getText("jobs.singular"), (short)1, ((Job)obj).getId(), SearchManager.SUGGEST_NEVER_MAKE_SHORTCUT});
			}
			else if(obj instanceof Form){
				cursor.addRow(new Object[]{cursor.getCount(), ((Form)obj).getTitle(), TextResources.getInstance().getText("forms.singular"), (short)4, ((Form)obj).getId(), SearchManager.SUGGEST_NEVER_MAKE_SHORTCUT});
			}
			else if(obj instanceof Message){
				cursor.addRow(new Object[]{cursor.getCount(), ((Message)obj).getSubject(), TextResources.getInstance().getText("messages.singular"), (short)3, ((Message)obj).getId(), SearchManager.SUGGEST_NEVER_MAKE_SHORTCUT});
			}
			else if(obj instanceof ManagedWorker){
				cursor.addRow(new Object[]{cursor.getCount(), ((ManagedWorker)obj).getDisplayName(), TextResources.getInstance().getText("supervisor.viewStatus.title"), (short)5, ((ManagedWorker)obj).getId(), SearchManager.SUGGEST_NEVER_MAKE_SHORTCUT});
			}
			else if(obj instanceof Location){
				cursor.addRow(new Object[]{cursor.getCount(), ((Location)obj).getLocationName(), TextResources.getInstance().getText("locations.singular"), (short)2, ((Location)obj).getGuid(), SearchManager.SUGGEST_NEVER_MAKE_SHORTCUT});
			}
		}
		
		return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs)
	{
		return 0;
	}

}
