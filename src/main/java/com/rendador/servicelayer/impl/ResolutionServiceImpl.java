/*
 * Keeps the local music database in step with the device's media source: playlists, tracks,
 * playlist membership, pending new tracks, tag edits, packages and videos. start() runs one
 * resolution pass in a database transaction under the DatabaseManager class lock, then a separate
 * playlist-track fixup transaction, and only then starts a low-priority thread. That thread's
 * run() loop waits up to 15 seconds, or until notified, and calls reResolve() each time. A pass
 * resolves playlists first, filling sourcePlaylistMap and rendadorPlaylistMap, and
 * resolvePlaylistTracks later reads both maps, so the step order inside batchResolution matters.
 * shutDown() sets the stop flag, wakes the thread and joins it; the genre helpers near the end
 * build capped, de-duplicated track lists and default recommendations.
 */
package com.rendador.servicelayer.impl;

import com.pelmevan.ClientProcessingStarter;
import com.pelmevan.source.sourceobject.SourcePlaylist;
import com.pelmevan.source.sourceobject.SourceTrack;
import com.rendador.android.AndroidUtil;
import com.rendador.derby.DatabaseManager;
import com.rendador.derby.UncheckedSQLException;
import com.rendador.message.messageobject.impl.TrackRecommendation;
import com.rendador.message.messages.impl.ServerGenreBasisVectors;
import com.rendador.message.messages.impl.ServerRecommendations;
import com.rendador.musicobject.EnumPlaylistType;
import com.rendador.musicobject.GlobalSong;
import com.rendador.musicobject.GlobalSongSource;
import com.rendador.musicobject.Library;
import com.rendador.musicobject.Playlist;
import com.rendador.musicobject.RecoAlternate;
import com.rendador.musicobject.Recommendation;
import com.rendador.musicobject.Track;
import com.rendador.musicobject.dto.RecommendationDTO;
import com.rendador.musicobject.impl.GlobalSongImpl;
import com.rendador.musicobject.impl.GlobalSongSourceImpl;
import com.rendador.musicobject.impl.PlaylistImpl;
import com.rendador.musicobject.impl.RecoAlternateImpl;
import com.rendador.musicobject.impl.RecommendationImpl;
import com.rendador.servicelayer.AndroidPackageService;
import com.rendador.servicelayer.LibraryService;
import com.rendador.servicelayer.MessagingService;
import com.rendador.servicelayer.PlaylistService;
import com.rendador.servicelayer.ResolutionService;
import com.rendador.servicelayer.SourceService;
import com.rendador.servicelayer.TrackService;
import com.rendador.servicelayer.VideoService;
import com.rendador.source.impl.android.SourceTrackImpl;
import com.rendador.util.LowPriThread;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Implements Runnable so that this instance is the body of resolutionThread.
 */
public class ResolutionServiceImpl extends BaseServiceImpl implements
		ResolutionService, Runnable {
	/**
	 * Used by possibleDeletedPlaylists: a renamed playlist survives only if its matching tracks
	 * exceed 90% of the larger track count. With 10 tracks, 9 matches is not above 9.0, so it is
	 * dropped; with 20 tracks, 19 matches beats 18.0 and it is kept.
	 */
	protected static final float MATCH_THRESHOLD = 0.9f;
	public static final int MIN_PER_GENRE = 5;
	/**
	 * generatePlaylist stops once the list grows past this, so a generated list holds at most 20
	 * tracks.
	 */
	public static final int MAX_PER_GENRE = 19;
	public static final int MAX_PLAYLISTS = 5;
	/**
	 * A source playlist counts as useful for library stats only when it has more than this many
	 * tracks.
	 */
	private static final int TRACK_COUNTER = 3;
	/**
	 * Source playlists keyed by source database id; resolvePlaylists fills it with every source
	 * playlist, and resolvePlaylistTracks walks it.
	 */
	private HashMap<String, SourcePlaylist> sourcePlaylistMap = new HashMap<String, SourcePlaylist>();;
	/**
	 * Maps a source database id to its local playlist, for both matched and newly created
	 * playlists; reResolve clears both maps before each full pass.
	 */
	private HashMap<String, Playlist> rendadorPlaylistMap = new HashMap<String, Playlist>();;
	/**
	 * Set under this object's monitor by shutDown; run checks it after every wait.
	 */
	private boolean isShuttingDown = false;
	/**
	 * Set when a pass deletes a local playlist; recommendations are reprocessed only after the
	 * transaction has finished.
	 */
	private boolean resolverDeletedPlaylist = false;
	private PlaylistService playService;
	private TrackService trackService;
	private SourceService sourceService;
	private MessagingService messService;
	private LibraryService libSvc;
	private AndroidPackageService pkgSvc;
	private VideoService videoSvc;
	private static final boolean SAVE_ALL_DELETED_PLAYLISTS_ENABLED = true;

	/**
	 * Null when built with the unit-test constructor, so start and shutDown check for null before
	 * use.
	 */
	protected Thread resolutionThread;
	/**
	 * When true, beginTransaction and commitOrRollback skip the database entirely.
	 */
	private boolean isUnitTest;
	
	public ResolutionServiceImpl(PlaylistService ps, TrackService ts,
			SourceService ss, MessagingService ms, LibraryService libs, AndroidPackageService pks, VideoService vs) {
		this.playService = ps;
		this.trackService = ts;
		this.sourceService = ss;
		this.messService = ms;
		this.libSvc = libs;
		this.pkgSvc = pks;
		this.videoSvc = vs;

		// Created here but started only at the end of start(), after the first resolution pass.
		resolutionThread = new LowPriThread(this, "TRACK RESOLUTION SERVICE");
	}
	
	/**
	 * Constructor for unit tests: no resolution thread is created and
	 * transactions are skipped.
	 */
	public ResolutionServiceImpl(PlaylistService ps, TrackService ts,
			SourceService ss, MessagingService ms, LibraryService libs, AndroidPackageService pks, VideoService vs, 
			boolean isUnit) {
		this.playService = ps;
		this.trackService = ts;
		this.sourceService = ss;
		this.messService = ms;
		this.libSvc = libs;
		this.pkgSvc = pks;
		this.videoSvc = vs;
		// No thread is created, so resolutionThread stays null.
		this.isUnitTest = true;
	}

	/**
	 * Returns true only when a real transaction began; in unit-test mode it does nothing and
	 * returns false, and a SQL failure is rethrown unchecked.
	 */
	protected boolean beginTransaction() {
		boolean isOk = false;
		if (!isUnitTest) {
			try {
				DatabaseManager.beginTransaction();
				isOk = true;
			} catch (SQLException e) {
				throw new UncheckedSQLException(e, "begintransaction");
			}
		}
		return isOk;
	}

	/**
	 * Returns true only after a real commit or rollback; returns false in unit-test mode or when
	 * an IllegalStateException is logged, and rethrows SQL failures unchecked.
	 */
	private boolean commitOrRollback(boolean commit) {
		boolean isOk = false;
		boolean isUnitTest = this.isUnitTest;

		try {
			if (! isUnitTest) {
				if (commit) {
					DatabaseManager.commitTransaction();
				}
				else {
					DatabaseManager.rollbackTransaction();
				}
				isOk = true;
			}
		} catch (SQLException e) {
			throw new UncheckedSQLException(e);
		}
		catch (IllegalStateException illegalState) {
			lgr.error("commitOrRollback", illegalState);
		}
		return isOk;
	}

	@Override
	public void start() {
		// Reset so that only deletions made during this start pass trigger reprocessing below.
		resolverDeletedPlaylist = false;
		libSvc.setGsidReceivedCount(trackService.tracksWithGsid());
		boolean commit = false;

		// Takes the same lock that reResolve holds around its transaction.
		synchronized (DatabaseManager.class) {
			boolean isOk;

			commit = false;
			beginTransaction();
			try {
				// A full initial pass runs when a new library id had to be requested or when this
				// card has never been marked resolved.
				boolean init = loadLibraryId();
				if (!AndroidUtil.getBooleanPref(null, AndroidUtil
						.getCardSpecificPrefKey("libResolved"), false)) {
					// Library not yet resolved on this card
					init = true;
				}
				batchResolution(init);
				commit = true;
			} finally {
				// Runs in finally so an exception from batchResolution rolls back; the resolved
				// prefs are written only when the commit itself succeeded.
				isOk = commitOrRollback(commit);
				if (commit && isOk) {
					AndroidUtil.setBooleanPref(null, AndroidUtil
							.getCardSpecificPrefKey("libResolved"), true);
					AndroidUtil.setLongPref(null, AndroidUtil
							.getCardSpecificPrefKey("libResolvedTime"), System
							.currentTimeMillis());
				}
			}
		}

		// Clean up broken playlist track mappings
		boolean commitFixups = false;
		// A second, separate transaction taken outside the DatabaseManager lock.
		beginTransaction();
		try {
			messService.batchStart(true);
			commitFixups = fixupMessedupPlaylistTracks();
		} finally {
			messService.batchFinish();
			// Commits only when the fixup reported work; otherwise it rolls back.
			commitOrRollback(commitFixups);
		}

		// Done after the transactions above have completed
		if (resolverDeletedPlaylist) {
			// Runs after both transactions have completed.
			playService.processRecommendations(null);
		}
		// The background thread starts only after the initial resolution; the unit-test
		// constructor makes none.
		if (resolutionThread != null) {
			resolutionThread.start();
		}
	}

	/**
	 * Works only when playService is the concrete PlaylistServiceImpl; otherwise it returns false,
	 * which makes start roll back the fixup transaction.
	 */
	private boolean fixupMessedupPlaylistTracks() {
		boolean didWork = false;

		if (playService instanceof PlaylistServiceImpl) {
			PlaylistServiceImpl pimpl = (PlaylistServiceImpl) playService;

			didWork = pimpl.deleteHosedTrackMappings();
		}
		return didWork;
	}

	/**
	 * Holds playService's monitor for the whole pass. Playlists are resolved in one message batch
	 * and everything else in a second batch.
	 */
	private void batchResolution(boolean initialStartup) {
		messService.batchStart(true);
		synchronized (playService) {
			try {
				resolvePlaylists();
			} finally {
				messService.batchFinish();
			}

			// This resolves new tracks
			messService.batchStart(false);
			try {
				// resolveTracks moves pending new tracks into the library before
				// resolvePlaylistTracks looks tracks up by source id.
				resolveTracks();
				resolvePlaylistTracks();
				processTrackEdits();
				// Source resources are released only after all track and playlist work that reads
				// them is done.
				sourceService.clearNonRetainedResources();
				resolvePackages();
				resolveVideos();
			} finally {
				messService.batchFinish();
			}

			// On initial startup request default recommendations
			if (initialStartup) {
				// The same list is reused: -2 is requested only when no playlist holds any track,
				// then the list is cleared and -1 is always requested.
				ArrayList<Long> plids = new ArrayList<Long>();
				if (isNoPlaylistTracks()) {
					plids.add(-2L);
					messService.requestRecommendations(plids);
				}
				plids.clear();
				plids.add(-1L);
				messService.requestRecommendations(plids);
			}
			return;
		}
	}

	/**
	 * Failures are logged and swallowed so the surrounding pass still commits.
	 */
	private void resolvePackages() {
		try {
			pkgSvc.resolve();
		} catch (Exception e) {
			lgr.error(e);
		}
	}

	/**
	 * Same as resolvePackages: failures are logged and do not abort the pass.
	 */
	private void resolveVideos() {
		try {
			videoSvc.resolve();
		} catch (Exception e) {
			lgr.error(e);
		}
	}
	
	/**
	 * Sums track counts over all playlists; it is also true when there are no playlists at all.
	 */
	protected boolean isNoPlaylistTracks() {
		int tracks = 0;
		for (Playlist play : playService.getPlaylists()) {
			tracks += play.getTracks().size();
		}
		return tracks <= 0;
	}

	protected void reResolve() {
		/**
		 * If nothing needs resyncing and the source service supports saving
		 * playlists, save all playlists for a later restore and mark them as
		 * deleted. Otherwise run a full resolution pass.
		 */
		resolverDeletedPlaylist = false;

		// With nothing to resync and no pending tags, the only work is the one-time save of all
		// playlists.
		if (!sourceService.reSync() && !trackService.haveTagsToProcess()) {
			boolean shouldSave = sourceService.shouldSavePlaylists();
			if (shouldSave) {
				List<Playlist> mzPlaylists = playService.getPlaylists();
				if (mzPlaylists.size() > 0) {
					/**
					 * save the set of playlists for restore when we find an
					 * empty or null set.
					 */
					long allPlaylistsDeleted = AndroidUtil.getLongPref(null,
							"plsDeleted", 0);
					// A zero pref means no save yet; once the timestamp is stored, later passes
					// see a nonzero value and skip saving.
					if (allPlaylistsDeleted == 0) {
						saveAllPlaylistsForRestore(mzPlaylists);
						AndroidUtil.setLongPref(null,
								"plsDeleted", System
										.currentTimeMillis());
					}
				}
			}
		} else {
			// A full pass runs only when the database is valid, unless this is a unit test.
			if (isUnitTest ||
					(ClientProcessingStarter.dbInvalid() == false)) {
				long start = System.currentTimeMillis();
				// Cleared so that entries from the previous pass cannot reach
				// resolvePlaylistTracks.
				sourcePlaylistMap.clear();
				rendadorPlaylistMap.clear();

				boolean commit = false;
				boolean isOk;

				// Locks SourceService.class and then DatabaseManager.class, in that order.
				synchronized (SourceService.class) {
					synchronized (DatabaseManager.class) {
						beginTransaction();
						try {
							batchResolution(false);
							commit = true;
						} finally {
							isOk = commitOrRollback(commit);
						}
					}
				}

				// The resolved time is updated only after a successful commit; any other outcome
				// is logged.
				if (!(commit && isOk)) {
					lgr.error("Did not clear resources #1..." + commit + ":"
							+ isOk);
				} else {
					AndroidUtil.setLongPref(null, AndroidUtil
							.getCardSpecificPrefKey("libResolvedTime"), System
							.currentTimeMillis());
				}

				long elapsed = System.currentTimeMillis() - start;
			}
		}

		// Runs outside the locks, after the transaction has finished.
		if (resolverDeletedPlaylist) {
			playService.processRecommendations(null);
		}
	}

	private List<Long> getPlidList() {
		ArrayList<Long> plids = new ArrayList<Long>();
		for (Playlist pl : playService.getPlaylists()) {
			plids.add(pl.getId());
		}
		return plids;
	}

	/**
	 * Each entry in sourcePlaylistMap has been matched or created by resolvePlaylists, so the
	 * lookup finds its local playlist.
	 */
	private void resolvePlaylistTracks() {
		for (SourcePlaylist sp : sourcePlaylistMap.values()) {
			resolvePlaylistTracks(sp, rendadorPlaylistMap.get(sp
					.getDbId()));
		}
	}

	/**
	 * Computes a set difference keyed by composite source id. With local {a,b} and source {b,c}, b
	 * is removed from srmap, a goes to mzmap, so a is deleted and c is added.
	 */
	private void resolvePlaylistTracks(SourcePlaylist srcPlay,
			Playlist mzPlay) {
		List<SourceTrack> srcTrks = srcPlay.getTracks();
		HashSet<String> seenTracks;
		ArrayList<Track> tracks = mzPlay.getTracks();
		HashMap<String, Track> mzmap = new HashMap<String, Track>();
		HashMap<String, SourceTrack> srmap = new HashMap<String, SourceTrack>();

		// An empty source list never clears a non-empty local playlist.
		if (srcTrks.size() == 0 && tracks.size() > 0) {
			// Source reports no tracks: keep the existing ones
		} else {
			for (SourceTrack st : srcTrks) {
				srmap.put(st.id().getCompositeId(), st);
			}

			for (Track t : tracks) {
				if (t == null) {
					lgr.error("Strange. ? Got a null track, from mzPlaylist ???. "
							+ mzPlay.getName() + ". With size of " + tracks.size());
					continue;
				}
				// Track.getSourceId must use the same format as SourceTrack composite ids, or
				// every track would look deleted.
				if (srmap.get(t.getSourceId()) != null) {
					srmap.remove(t.getSourceId());
				} else {
					mzmap.put(t.getSourceId(), t);
				}
			}

			// Now we have set A - Deletions, in mzmap and set B - add, in srmap
			for (Track t : mzmap.values()) {
				playService.deletePlaylistTrack(mzPlay, t);
			}

			seenTracks = new HashSet<String>();
			for (SourceTrack t : srmap.values()) {
				String compId = t.id().getCompositeId();
				if (!seenTracks.contains(compId)) {
					seenTracks.add(compId);

					// Expects the track to be in the library after resolveTracks; the assert is
					// checked only when assertions are enabled.
					Track track = trackService.locateBySourceId(compId);
					assert (track != null);

					playService.addPlaylistTrack(mzPlay, track);
				}
			}
		}
	}

	/**
	 * Returns the source playlists whose name changed and whose tracks no
	 * longer match closely enough; these are treated as deleted.
	 */
	private HashSet<Playlist> possibleDeletedPlaylists(
			HashMap<String, SourcePlaylist> srcMap, List<Playlist> mzPlaylists) {
		HashSet<Playlist> deletedPlays = new HashSet<Playlist>();

		for (Playlist p : mzPlaylists) {
			if (isSourcePlaylist(p)) {
				String sid = p.getSourceSpecificId();
				if (srcMap.get(sid) != null) {
					SourcePlaylist sp = srcMap.get(sid);
					// Only renamed playlists are checked (case-insensitive compare); a playlist
					// with the same name is never flagged here.
					if (p.getName() != null && !p.getName().equalsIgnoreCase(sp
							.getName())) {
						ArrayList<Track> tracks = p.getTracks();
						List<SourceTrack> srcTracks = sp.getTracks();

						HashSet<String> mzTrackIds = new HashSet<String>();
						for (Track t : tracks) {
							mzTrackIds.add(t.getSourceId());
						}

						// The larger of the two sizes is the denominator, so tracks added or
						// removed on either side lower the ratio.
						int numPossibleMatches = Math.max(tracks.size(),
								srcTracks.size());
						int numMatches = 0;
						// Duplicate source entries are counted each time they appear.
						for (SourceTrack t : srcTracks) {
							String tid = t.id().getCompositeId();
							if (mzTrackIds.contains(tid)) {
								numMatches++;
							}
						}

						// An exact match keeps the playlist; zero matches drops it at once;
						// anything else goes through the threshold test.
						if (numMatches != numPossibleMatches) {
							if (numMatches == 0) {
								deletedPlays.add(p);
							} else {
								// matches must exceed the threshold share of
								// possible matches
								float minMatch = numPossibleMatches
										* MATCH_THRESHOLD;
								if (!(numMatches > minMatch)) {
									deletedPlays.add(p);
								}
							}
						}
					}
				}
			}
		}
		return deletedPlays;
	}

	/**
	 * Splits local source-type playlists into deleted, matched, renamed and retyped groups, then
	 * deletes, creates and updates in that order.
	 */
	private void resolvePlaylists() {

		HashMap<String, SourcePlaylist> srcMap = new HashMap<String, SourcePlaylist>();
		HashMap<String, Playlist> mzMap = new HashMap<String, Playlist>();

		List<SourcePlaylist> srcPlaylists = sourceService.getPlayLists();
		List<Playlist> mzPlaylists = playService.getPlaylists();

		// When the source reports no playlists but local ones exist, nothing is deleted; the local
		// set is saved once for restore instead.
		if (srcPlaylists.size() == 0 && mzPlaylists.size() > 0) {
			// Lets mark all playlists as deleted
			long allPlaylistsDeleted = AndroidUtil.getLongPref(null,
					"plsDeleted", 0);
			if (allPlaylistsDeleted == 0) {
				saveAllPlaylistsForRestore(mzPlaylists);
				AndroidUtil.setLongPref(null, "plsDeleted",
						System.currentTimeMillis());
			}
		} else {
			ArrayList<Playlist> nameChanged = new ArrayList<Playlist>();
			ArrayList<Playlist> typeChanged = new ArrayList<Playlist>();
			libSvc.setUserPlaylistCount(srcPlaylists.size());
			int usefulPlistCnt = 0;
			// srcMap is a working copy that loses matched entries, while sourcePlaylistMap keeps
			// every source playlist for the later track pass.
			for (SourcePlaylist p : srcPlaylists) {
				String sid = p.getDbId();
				srcMap.put(sid, p);
				// OK to add because we synchronize
				sourcePlaylistMap.put(sid, p);
				if (p.getTracks() != null) {
					if (p.getTracks().size() > TRACK_COUNTER) {
						usefulPlistCnt++;
					}
				}
			}
			libSvc.setPlaylistWithMoreThanThreeSongCount(usefulPlistCnt);

			HashSet<Playlist> deletedPlays = possibleDeletedPlaylists(srcMap,
					mzPlaylists);

			// Now separate out : deleted, new and changed names
			for (Playlist p : mzPlaylists) {
				if (isSourcePlaylist(p)) {
					String sid = p.getSourceSpecificId();

					// Deleted ?
					if (srcMap.get(sid) == null) {
						mzMap.put(sid, p);
					} else if (deletedPlays.contains(p)) {
						mzMap.put(sid, p);
					} else {
						// Remove the match from the source map and remember
						// the <srcid, mzplaylist> pair
						SourcePlaylist sp = srcMap.remove(sid);
						// Matched playlists are mapped here; new ones are mapped in
						// createPlaylist.
						rendadorPlaylistMap.put(sid, p);
						p.setSourcePlaylist(sp);

						if (p.getName() != null && !p.getName()
								.equalsIgnoreCase(sp.getName())) {
							p.setName(sp.getName());
							nameChanged.add(p);
						}

						EnumPlaylistType srcType = EnumPlaylistType.SOURCE_USER;
						// Genius source playlists map to SOURCE_GENIUS and all others to
						// SOURCE_USER; a difference is saved through updatedPlaylistType.
						if (sp.isGenius()) {
							srcType = EnumPlaylistType.SOURCE_GENIUS;
						}
						if (!p.getPlaylistType().equals(srcType)) {
							typeChanged.add(p);
							p.setPlaylistType(srcType);
						}
					}
				}
			}

			// Delete Deleted playlists
			deletePlaylists(mzMap.values());

			// Add New playlists
			createPlaylistsAndResolveTracks(srcMap.values());

			// Update name changed
			updatedPlaylistName(nameChanged);
			updatedPlaylistType(typeChanged);
		}
	}

	private void saveAllPlaylistsForRestore(List<Playlist> mzPlaylists) {
		for (Playlist play : mzPlaylists) {
			playService.saveDeletedPlaylistForRestore(play);
		}
	}

	/**
	 * Only SOURCE_USER and SOURCE_GENIUS playlists take part in matching, so magic and other local
	 * playlists are never deleted or renamed here.
	 */
	private boolean isSourcePlaylist(Playlist p) {
		EnumPlaylistType type = p.getPlaylistType();
		return type == EnumPlaylistType.SOURCE_USER 
			|| type == EnumPlaylistType.SOURCE_GENIUS;
	}

	private void updatedPlaylistName(ArrayList<Playlist> nameChanged) {
		for (Playlist p : nameChanged) {
			playService.updatePlaylistName(p);
		}
	}

	private void updatedPlaylistType(ArrayList<Playlist> typeChanged) {
		for (Playlist p : typeChanged) {
			lgr.trace("Playlist type changed: " + p.getId() + " " + p.getName()
					+ " " + p.getPlaylistType());
			playService.updatePlaylistType(p);
		}
	}

	private void deletePlaylists(Collection<Playlist> deleted) {
		for (Playlist p : deleted) {
			deletePlaylist(p);
			// Set once per deleted playlist; any deletion at all triggers reprocessing of
			// recommendations after the pass.
			resolverDeletedPlaylist = true;

		}
	}

	private void deletePlaylist(Playlist p) {
		playService.deleteSourcePlaylist(p.getId());
	}

	/**
	 * Every playlist is created before any track is resolved, so rendadorPlaylistMap holds each
	 * new playlist when the second loop reads it.
	 */
	private void createPlaylistsAndResolveTracks(Collection<SourcePlaylist> sources) {
		for (SourcePlaylist p : sources) {
			createPlaylist(p);
		}
		for (SourcePlaylist p : sources) {
			Playlist mixPlay = rendadorPlaylistMap.get(p.getDbId());
			resolveTracksAndAddToPlaylist(mixPlay, p.getTracks());
		}
	}

	/**
	 * In createPlaylist(), we take the SourcePlaylist and turn it into a
	 * Playlist. We do not yet locate and populate its tracks.
	 */
	private void createPlaylist(SourcePlaylist p) {
		Playlist play = new PlaylistImpl();
		String sid = p.getDbId();
		play.setName(p.getName());
		play.setSourceSpecificId(sid);
		play.setDeleted(false);

		if (p.isGenius()) {
			play.setPlaylistType(EnumPlaylistType.SOURCE_GENIUS);
		} else {
			play.setPlaylistType(EnumPlaylistType.SOURCE_USER);
		}

		play.setSourcePlaylist(p);
		// The playlist returned by the service, not play, is the one that gets mapped.
		Playlist added = playService.addSourcePlaylist(play);

		added.setSourcePlaylist(p);

		// Drop any existing map entry that points to the same playlist id
		String removeKey = null;
		// Drops an older key that points to the same playlist id, so each local playlist is mapped
		// under a single source id.
		for (String srcId : rendadorPlaylistMap.keySet()) {
			Playlist mzPlay = rendadorPlaylistMap.get(srcId);
			if (mzPlay.getId() == added.getId()) {
				removeKey = srcId;
				break;
			}
		}

		if (removeKey != null) {
			rendadorPlaylistMap.remove(removeKey);
		}
		rendadorPlaylistMap.put(sid, added);
	}

	/**
	 * Skips repeated composite ids, falls back to the pending newsrctrack table when the library
	 * lacks a track, and leaves out tracks found in neither place.
	 */
	private void resolveTracksAndAddToPlaylist(Playlist play, List<SourceTrack> tracks) {
		HashSet<String> seenTracks = new HashSet<String>();
		for (SourceTrack t : tracks) {
			String compId = t.id().getCompositeId();
			if (!seenTracks.contains(compId)) {
				seenTracks.add(compId);

				Track located = trackService.locateBySourceId(compId);

				// Not in the library yet: try the pending new source tracks
				if (located == null) {
					located = locateAndAddSourceTrack(compId);
				}

				if (located != null) {
					playService.addPlaylistTrack(play, located);
				}
			}
		}
	}

	private void processTrackEdits() {
		trackService.resolveEditedTagTracks();
	}

	/**
	 * Reads at most one pending row for this hash, adds it to the library and deletes the row. It
	 * returns the added track, or null when there is no row; SQL errors are swallowed and also
	 * lead to null.
	 */
	private Track locateAndAddSourceTrack(String compId) {
		Track t = null;

		String sql = "SELECT * FROM newsrctrack WHERE " 
			+ "location_hash = ? LIMIT 1";

		ArrayList<SourceTrack> sourceTracks = new ArrayList<SourceTrack>();

		try {
			ResultSet rs = DatabaseManager.executeQueryStringParams(
					DatabaseManager.getConnection(), sql, compId);
			
			while (rs.next()) {
				String artist = rs.getString("artist");
				String title = rs.getString("title");
				String album = rs.getString("album");
				String genre = rs.getString("genre");
				// The stored duration is truncated to whole units.
				int duration = (int) rs.getFloat("duration");
				String trackNumber = rs.getString("trackNumber");
				String year = rs.getString("year");
				String location = rs.getString("location");
				String hash = rs.getString("location_hash");

				// The hash fills both id arguments, so composite id lookups match location_hash.
				SourceTrack st = new SourceTrackImpl(hash, 
						hash, title, artist, album, genre, 
						trackNumber, year, 
						0L, duration, 
						location, 100);
				sourceTracks.add(st);
			}
			rs.close();
		} catch (SQLException ignore) {
		}

		for (SourceTrack st : sourceTracks) {
			t = trackService.addSourceTrack(st);

			String hash = st.id().getCompositeId();
			try {
				// Removing the row stops addNewTracks from adding the same track again.
				DatabaseManager.executeUpdateStringParams(
						"DELETE FROM newsrctrack WHERE location_hash = ?", hash);
			} catch (SQLException ignore) {
			}
		}

		return t;
	}
	
	/**
	 * Adds up to limit pending rows (all rows when limit is 0 or less) in location_hash order and
	 * deletes each one. It returns true whenever at least one row was read.
	 */
	private boolean addNewTracks(int limit) {

		String sql = "SELECT * FROM newsrctrack ORDER by location_hash ";
		if (limit > 0) {
			sql += " LIMIT " + limit;
		}


		ArrayList<SourceTrack> sourceTracks = new ArrayList<SourceTrack>();

		try {
			ResultSet rs = DatabaseManager.executeQueryNoParams(
					DatabaseManager.getConnection(), sql);
			
			while (rs.next()) {
				String artist = rs.getString("artist");
				String title = rs.getString("title");
				String album = rs.getString("album");
				String genre = rs.getString("genre");
				int duration = (int) rs.getFloat("duration");
				String trackNumber = rs.getString("trackNumber");
				String year = rs.getString("year");
				String location = rs.getString("location");
				String hash = rs.getString("location_hash");

				SourceTrack st = new SourceTrackImpl(hash, 
						hash, title, artist, album, genre, 
						trackNumber, year, 
						0L, duration, 
						location, 100);
				sourceTracks.add(st);
			}
			rs.close();
		} catch (SQLException ignore) {
		}

		for (SourceTrack st : sourceTracks) {
			trackService.addSourceTrack(st);

			String hash = st.id().getCompositeId();
			try {
				DatabaseManager.executeUpdateStringParams(
						"DELETE FROM newsrctrack WHERE location_hash = ?", hash);
			} catch (SQLException ignore) {
			}
		}

		// Because processed rows are deleted, repeated calls move through the table until it is
		// empty.
		return !sourceTracks.isEmpty();
	}

	/**
	 * Syncs library tracks with the source: updates android ids of matching
	 * tracks, adds pending new tracks in batches and deletes tracks the
	 * source no longer reports.
	 */
	private void resolveTracks() {
		List<SourceTrack> tracks = sourceService.getTracks();
		ArrayList<Track> mZtracks = trackService.getAllTracks();
		// An empty source list with a non-empty library is treated as a bad read, and nothing is
		// deleted.
		if (tracks.size() == 0 && mZtracks.size() > 0) {
			// Source reports no tracks: don't delete anything
		} else {
			libSvc.setTotalSongCount(tracks.size());
			HashMap<String, SourceTrack> map = new HashMap<String, SourceTrack>();
			HashMap<String, Track> mzMap = new HashMap<String, Track>();

			for (SourceTrack t : tracks) {
				map.put(t.id().getCompositeId(), t);
			}
			// Library tracks missing from the source are queued for deletion; matched ones get
			// their android id refreshed from the source.
			for (Track t : mZtracks) {
				SourceTrack matchingSrc = map.get(t.getSourceId());
				if (matchingSrc == null) {
					mzMap.put(t.getSourceId(), t);
				} else {
					// The android id may have changed, so reset it here
					map.remove(t.getSourceId());
					t.setAndroidId(matchingSrc.id().getInternalId());
				}
			}

			// Add pending new tracks in batches
			while (addNewTracks(128) == true) {
			}

			// Delete source tracks
			for (Track t : mzMap.values()) {
				trackService.deleteTrack(t);
			}

			// Runs after every add and delete, so the reindex sees the final track set.
			trackService.reindexAndroidIds();
		}
	}

	@Override
	public void run() {
		// Exceptions from a pass are logged and the loop goes on, so one failed pass does not stop
		// the thread.
		while (!isShuttingDown) {
			try {
				synchronized (this) {
					try {
						// wait releases the monitor; shutDown's notifyAll ends the wait early.
						this.wait(15000L);
					} catch (InterruptedException e) {
						// swallow
					}
				}
				// The flag is checked again after waking so that shutdown does not start another
				// pass.
				if (!isShuttingDown) {
					reResolve();
				} else {
					break; // exit
				}
			} catch (Exception e) {
				lgr.error(e, e);
			}
		}
	}

	@Override
	public void shutDown() {
		// The flag is set under the same monitor the run loop waits on, so the notify reaches a
		// waiting thread.
		synchronized (this) {
			isShuttingDown = true;
			this.notifyAll();
		}
		try {
			if (resolutionThread != null) {
				// Blocks until any pass in progress has finished and the run loop has exited.
				resolutionThread.join();
			}
		} catch (InterruptedException e) {
			// Swallow.
		}
	}

	/**
	 * If the library id is still "-1", request a new library and set the id
	 * to "-2". Returns true in that case.
	 */
	protected boolean loadLibraryId() {
		Library lib = libSvc.getLibrary();
		boolean z = false;
		// Server ids are compared as strings.
		if (lib.getServerId().equals("-1")) {
			messService.queueNewLibraryRequest();

			libSvc.updateLibraryId("-2");
			z = true;
		}
		return z;
	}

	/**
	 * Counts library tracks whose global song id is positive.
	 */
	protected int tracksWithGsid() {
		int cnt = 0;
		for (Track t : trackService.getAllTracks()) {
			if (t.getGlobalSongId() > 0) {
				cnt++;
			}
		}
		return cnt;
	}

	/**
	 * Returns true from the third sighting of a value on: the first sighting goes into one, the
	 * second into two. For "x" seen three times the results are false, false, true.
	 */
	protected boolean checkInSets(HashSet<String> one, HashSet<String> two,
			String value) {
		if (one.contains(value)) {
			if (two.contains(value)) {
				return true;
			} else {
				two.add(value);
			}
		} else {
			one.add(value);
		}
		return false;
	}

	/**
	 * Walks the tracks in the given order, skipping repeated titles and any artist or album
	 * already accepted twice (case-insensitive). The artist sighting is recorded even when the
	 * album check then rejects the track.
	 */
	private List<SourceTrack> generatePlaylist(List<TempTrack> genreTrk) {
		ArrayList<SourceTrack> playlist = new ArrayList<SourceTrack>();
		HashSet<String> artistOne = new HashSet<String>();
		HashSet<String> artistTwo = new HashSet<String>();
		HashSet<String> albumOne = new HashSet<String>();
		HashSet<String> albumTwo = new HashSet<String>();
		HashSet<String> titleSet = new HashSet<String>();

		for (TempTrack t : genreTrk) {
			// check duplicates before adding
			String artist = t.track.artist().toLowerCase();
			String title = t.track.name().toLowerCase();
			String album = t.track.album().toLowerCase();

			// Treat 'Greatest Hits' albums of different artists as
			// different albums
			if (album.startsWith("greatest hits")) {
				// Make them think they are separate
				album += artist;
			}
			if (titleSet.contains(title)) {
				// Already exists in this set
			} else if (checkInSets(artistOne, artistTwo, artist)) {
			} else if (checkInSets(albumOne, albumTwo, album)) {
			} else {
				playlist.add(t.track);
				titleSet.add(title);
				if (playlist.size() > MAX_PER_GENRE) {
					// Done
					break;
				}
			}
		}
		return playlist;
	}

	protected boolean considerSong(String genre, String artist, String album,
			String title, int playCount, int playRating) {
		// A song qualifies only with non-blank genre, artist, album and title, not one of the
		// listed placeholder prefixes, and either a play count above zero or a rating above 50.
		return genre != null
				&& !genre.equals("")
				// Skip placeholder artist, album and title values
				&& artist != null
				&& !artist.trim().equals("")
				&& !artist.toLowerCase().startsWith(
						"various artists")
				&& album != null
				&& !album.trim().equals("")
				&& !album.toLowerCase().startsWith(
						"unknown album")
				&& title != null
				&& !title.trim().equals("")
				&& !title.toLowerCase().startsWith(
						"track ")
				&& genre != null
				&& !genre.trim().equals("")
				&& (playCount > 0 || playRating > 50);
	}

	/**
	 * Creates a magic playlist per genre and processes the genre's
	 * recommendations for it.
	 */
	protected void processDefaultRecommendations(
			ServerGenreBasisVectors message) {
		ServerRecommendations recos = new ServerRecommendations();
		for (String genre : message.getBasis_vectors().keySet()) {
			Playlist play = playService.addMagicPlaylist("MAGIC_GENRE_"
					+ genre, EnumPlaylistType.MAGIC_SERVER);

			long plid = play.getId();
			List<TrackRecommendation> srecos = message.getBasis_vectors().get(
					genre);
			for (TrackRecommendation rec : srecos) {
				rec.setPlid(play.getId());
			}
			recos.addServer_recommendation(plid, srecos);
		}
		playService.processRecommendations(recos);
	}

	/**
	 * Wraps each source track as an inferred Recommendation for the given playlist id, with a
	 * single local alternate and a global song built from the track's fields.
	 */
	protected class GenrePlaylist {
		protected String genre;
		protected ArrayList<Recommendation> tracks;

		@SuppressWarnings("deprecation")
		public GenrePlaylist(String gen, List<SourceTrack> trks, int plid) {
			long time = System.currentTimeMillis();
			this.genre = gen;
			this.tracks = new ArrayList<Recommendation>();
			// i starts at 1, so the ids are -1, -2 and so on by position and stay distinct within
			// one playlist; the rank is the positive position.
			int i = 1;
			for (SourceTrack t : trks) {
				Recommendation r = new RecommendationImpl();
				ArrayList<RecoAlternate> als = new ArrayList<RecoAlternate>();
				r.setAlternates(als);
				r.setArtsongArtist(t.artist());
				r.setArtsongId(-1);
				r.setArtsongTitle(t.name());
				r.setDeleted(false);
				r.setId(-1);
				r.setPlid(plid);
				r.setRated(false);
				r.setRecoSource(RecommendationDTO.RecoSource.INFERRED);
				r.setScore(0);
				r.setTimeReceived(time);

				RecoAlternate alt = new RecoAlternateImpl();
				als.add(alt);
				GlobalSong g = new GlobalSongImpl();
				alt.setGlobalSong(g);
				alt.setGlobalSongId(-i);
				alt.setId(-i);
				alt.setLocal(true);
				alt.setRecoId(-i);
				alt.setRank(i);

				g.setAlbum(t.album());
				g.setArtist(t.artist());
				g.setDuration(t.duration());
				g.setGenre(gen);
				ArrayList<GlobalSongSource> gsss = new ArrayList<GlobalSongSource>();
				g.setGlobalSongSources(gsss);
				g.setGsid(-i);
				g.setId(-i);
				g.setReleaseYear(0);
				g.setTimeUpdated(0);
				g.setTitle(t.name());
				g.setTrackNumber("1");

				GlobalSongSource gss = new GlobalSongSourceImpl();
				// The track's location becomes the audition URL for local playback.
				gss.setAuditionUrl(t.location());
				gss.setGlobalSongID(-i);
				gss.setPurchaseLibrary("LOCAL");
				gss.setPurchaseUrl("Not Applicable");
				gsss.add(gss);
				tracks.add(r);
				i++;
			}
		}
	}

	/**
	 * Sorts lists with more tracks first; lists of equal size compare as equal.
	 */
	protected class GenreTrackList implements Comparable<GenreTrackList> {
		String genre;
		List<TempTrack> tracks;

		public GenreTrackList(String g, List<TempTrack> tr) {
			this.genre = g;
			this.tracks = tr;
		}

		@Override
		public int compareTo(GenreTrackList o) {
			return (tracks.size() > o.tracks.size() ? -1 : (o.tracks.size() > tracks
					.size() ? 1 : 0));
		}
	}

	/**
	 * Sorts tracks by score, highest first.
	 */
	protected class TempTrack implements Comparable<TempTrack> {
		int score;
		SourceTrack track;

		public TempTrack(int s, SourceTrack t) {
			score = s;
			track = t;
		}

		@Override
		public int compareTo(TempTrack o) {
			return (score > o.score ? -1 : (o.score > score ? 1 : 0));
		}
	}
}
