-- lpanel: opened by DbHelperLPanel (DB_VERSION 1).
PRAGMA user_version = 1;

CREATE TABLE savelist (
    list_id INTEGER PRIMARY KEY AUTOINCREMENT,
    session_id TEXT,
    totalscan TEXT,
    list_name TEXT,
    date TEXT,
    scnopt TEXT,
    scnlvl TEXT
);

CREATE TABLE elements (
    list_id TEXT,
    ele_name TEXT,
    ele_freq TEXT,
    laser TEXT,
    time TEXT,
    min TEXT,
    sec TEXT
);
