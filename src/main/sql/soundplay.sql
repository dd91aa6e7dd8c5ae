-- soundplay: opened by DbHelperSoundplay (DB_VERSION 1).
PRAGMA user_version = 1;

CREATE TABLE loop (
    trackid TEXT,
    playstat TEXT,
    loopstat TEXT
);
-- Many screens parseInt column 1 of the trackid 1 row, and updates only touch that row.
INSERT INTO loop (trackid, playstat, loopstat) VALUES ('1', '0', '0');

CREATE TABLE currentsound (
    sound_id TEXT,
    soundaddress TEXT
);
-- Updates only touch sound_id 1; SoundServiceBG parses column 1 as a Uri.
INSERT INTO currentsound (sound_id, soundaddress) VALUES ('1', '');

CREATE TABLE soundplay (
    sound_id INTEGER PRIMARY KEY AUTOINCREMENT,
    sound_name TEXT,
    sound_address TEXT,
    sound_description TEXT
);

CREATE TABLE psiplay (
    psi_id TEXT
);
