-- sessioninfo: opened by DbHelperSession (DB_VERSION 3). Screens read cursors by column index,
-- so the column order matters. description is already here, as the version-3 upgrade would add it.
PRAGMA user_version = 3;

CREATE TABLE session_info (
    session_id INTEGER PRIMARY KEY AUTOINCREMENT,
    firstname TEXT,
    lastname TEXT,
    birthdate TEXT,
    birthmonth TEXT,
    birthyear TEXT,
    extra1 TEXT,
    tel TEXT,
    email TEXT,
    extra2 TEXT,
    lastscan TEXT,
    profile TEXT
);

CREATE TABLE session_list (
    savelist_id INTEGER PRIMARY KEY AUTOINCREMENT,
    session_id TEXT,
    savelist_name TEXT,
    type TEXT,
    scanoption TEXT,
    levelscan TEXT,
    totalscan TEXT,
    date TEXT,
    description TEXT
);

CREATE TABLE session_element (
    element_id TEXT,
    savelist_id TEXT,
    list_id TEXT,
    time TEXT,
    min TEXT,
    sec TEXT,
    color TEXT,
    location TEXT,
    extra1 TEXT,
    extra2 TEXT,
    video TEXT,
    group_id TEXT
);

CREATE TABLE session_list_temp (
    savelist_id INTEGER PRIMARY KEY AUTOINCREMENT,
    savelist_name TEXT,
    totalscan TEXT,
    savestat TEXT
);

CREATE TABLE session_element_temp (
    savelist_id TEXT,
    element_id TEXT,
    time TEXT,
    color TEXT
);

CREATE TABLE customs_light (
    light_id INTEGER PRIMARY KEY AUTOINCREMENT,
    name TEXT,
    color TEXT,
    strobe TEXT
);
