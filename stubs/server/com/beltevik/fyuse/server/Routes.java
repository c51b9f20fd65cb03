package com.beltevik.fyuse.server;

/**
 * Part of the server stand-in: registers the routes of each area.
 */
class Routes {

    static void register(StubServer server) {
        FeedRoutes.register(server);
        AnalyticsRoutes.register(server);
        AuthRoutes.register(server);
        SettingsRoutes.register(server);
        ExploreRoutes.register(server);
        ActivityRoutes.register(server);
        MessagingRoutes.register(server);
        CommentRoutes.register(server);
        UploadRoutes.register(server);
        ProfileRoutes.register(server);
        EditRoutes.register(server);
    }
}
