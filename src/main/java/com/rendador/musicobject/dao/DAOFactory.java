package com.rendador.musicobject.dao;

/**
 * Creates the DAOs; all of them work on DatabaseManager's connection, so the database must be
 * initialised before they are used.
 */
public class DAOFactory {

    private DAOFactory() {
    }

    public static LibraryDAO createLibraryDAO() {
        return new LibraryDAO();
    }

    public static GlobalSongSourceDAO createGlobalSongSourceDAO() {
        return new GlobalSongSourceDAO();
    }

    public static GlobalSongDAO createGlobalSongDAO(GlobalSongSourceDAO gssDAO) {
        return new GlobalSongDAO(gssDAO);
    }

    public static OutboundMsgQDAO createOutboundMsgQDAO() {
        return new OutboundMsgQDAO();
    }

    public static PlaylistDAO createPlaylistDAO() {
        return new PlaylistDAO();
    }

    public static PlaylistTrackDAO createPlaylistTrackDAO() {
        return new PlaylistTrackDAO();
    }

    public static RatingArtistDAO createRatingArtistDAO() {
        return new RatingArtistDAO();
    }

    public static RatingSongDAO createRatingSongDAO() {
        return new RatingSongDAO();
    }

    public static RecoAlternateDAO createRecoAlternateDAO() {
        return new RecoAlternateDAO();
    }

    public static RecommendationDAO createRecommendationDAO() {
        return new RecommendationDAO();
    }

    public static SignatureRequestDAO createSignatureRequestDAO() {
        return new SignatureRequestDAO();
    }

    public static TrackSignatureValueDAO createTrackSignatureValueDAO() {
        return new TrackSignatureValueDAO();
    }

    public static TrackDAO createTrackDAO() {
        return new TrackDAO();
    }

    public static WishlistDAO createWishlistDAO() {
        return new WishlistDAO();
    }

    public static CleanupResourceDAO createCleanupResourceDAO() {
        return new CleanupResourceDAO();
    }

    public static AndroidPackageDAO createPackageDAO() {
        return new AndroidPackageDAO();
    }

    public static VideoDAO createVideoDAO() {
        return new VideoDAO();
    }
}
