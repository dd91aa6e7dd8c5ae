-- mwand: opened by DbHelperMWand (DB_VERSION 2).
PRAGMA user_version = 2;

CREATE TABLE frequencylist (
    list_id INTEGER PRIMARY KEY AUTOINCREMENT,
    list_freq TEXT,
    list_name TEXT,
    list_des TEXT,
    temp1 TEXT
);

CREATE TABLE preset (
    pre_id INTEGER PRIMARY KEY AUTOINCREMENT,
    pre_name TEXT,
    pre_des TEXT,
    pre_temp1 TEXT
);

CREATE TABLE preset_element (
    pre_id TEXT,
    pre_freq TEXT,
    pre_func TEXT,
    pre_etemp1 TEXT,
    pre_etemp2 TEXT,
    pre_etemp3 TEXT
);

CREATE TABLE pretemp (
    pretemp_id INTEGER PRIMARY KEY AUTOINCREMENT,
    pretemp_name TEXT
);

CREATE TABLE pretemp_element (
    pretemp_id TEXT,
    pretemp_freq TEXT,
    pretemp_func TEXT,
    pretemp_min TEXT,
    pretemp_sec TEXT,
    pretemp_color TEXT,
    pretemp_temp1 TEXT
);
