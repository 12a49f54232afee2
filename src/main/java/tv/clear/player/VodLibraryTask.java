/*
 * Bundles the VOD library screen's small deferred actions into one Runnable, with an integer key
 * that picks the action when it runs. Every case works directly on the owner activity's fields,
 * views and methods, so it must run on the thread that owns those views.
 */
package tv.clear.player;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

// Runs one of the VOD library screen's posted actions, chosen by the dispatch key.
public final class VodLibraryTask implements Runnable {/** Runnable dispatch key selecting which library-screen action to run. */ public final int action;public final VodLibraryActivity owner;
	public VodLibraryTask(VodLibraryActivity m,int a){owner=m;action=a;}
	/**
	 * Cases 1 to 3 and the default close the sidebar first. Case 4 logs the timing only once,
	 * guarded by pendingSyncFlag. Case 8 stores the category, title and row keys under
	 * prefKeyPrefix() with apply(), which writes asynchronously. Any key above 10 or below 0
	 * toggles watchlistOnly and clears the category filter; the continue section is then shown
	 * only outside watchlist mode and only when it has rows.
	 */
	@Override public final void run(){switch(action){case 0:owner.loadSources();break;case 1:owner.closeSidebar();owner.searchField.setVisibility(View.VISIBLE);owner.searchField.requestFocus();((InputMethodManager)owner.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(owner.searchField,InputMethodManager.SHOW_IMPLICIT);break;case 2:owner.closeSidebar();owner.loadCatalogue(true);break;case 3:owner.sortAlphabetically=!owner.sortAlphabetically;owner.closeSidebar();owner.refreshFilter();break;case 4:if(!owner.pendingSyncFlag){owner.pendingSyncFlag=true;owner.logTiming("poster",owner.openedAt);}break;case 5:owner.loading=false;owner.emptyMessage.setText("Playlists are unavailable. Open Categories to refresh.");break;case 6:owner.closeDetail();break;case 7:owner.refreshFilter();break;case 8:owner.pendingRefresh=false;owner.getSharedPreferences("vod-browse-position",0).edit().putString(owner.prefKeyPrefix().concat("category"),owner.categoryFilter).putString(owner.prefKeyPrefix().concat("title"),owner.browseTitleKey).putString(owner.prefKeyPrefix().concat("row"),owner.browseRowKey).apply();break;case 9:Toast.makeText(owner,"Couldn't update the show. Try again when the provider is available.",Toast.LENGTH_LONG).show();break;case 10:owner.backdropView.setArtUrl(owner.backdropUrl);break;default:owner.closeSidebar();owner.watchlistOnly=!owner.watchlistOnly;owner.categoryFilter="";owner.continueSection.setVisibility(!owner.watchlistOnly&&owner.continueRow.getChildCount()>0?View.VISIBLE:View.GONE);owner.refreshFilter();}}}
