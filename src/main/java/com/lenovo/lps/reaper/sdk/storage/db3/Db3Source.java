package com.lenovo.lps.reaper.sdk.storage.db3;

import com.lenovo.lps.reaper.sdk.storage.db6.Db6Source;

/** A version 3 database file: read like version 6, its EVENT table read by column names. */
public final class Db3Source extends Db6Source {
}
