-- defplaylist: opened by DbHelperDefPlaylist (DB_VERSION 1). Shipped empty; DBLibraryBasicSync
-- fills it from the server.
PRAGMA user_version = 1;

CREATE TABLE def_playlist (
    play_id TEXT,
    play_name TEXT,
    play_type TEXT,
    play_des TEXT,
    brust TEXT,
    interval TEXT
);

CREATE TABLE def_program (
    element_id TEXT,
    play_id TEXT,
    min TEXT,
    sec TEXT,
    func TEXT,
    color TEXT
);
