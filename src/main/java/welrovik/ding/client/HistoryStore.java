package welrovik.ding.client;

import welrovik.util.Debug;
import welrovik.util.Phrame;
import welrovik.util.PlatformUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import jgl.Array;
import jgl.ArrayIterator;
import jgl.HashMap;
import jgl.HashMapIterator;

/**
*
* Record and manage dinglet message history
*
*/
public class HistoryStore {
    public static final String HIS_SUFFIX = ".his";
    public static final String TMP_SUFFIX = ".tmp";
    public static final String HISTORY_FILENAME  = "History";
    public static final String REMOVED_KEY = "r";

    protected static HistoryStore historyFile = null;
    private static HashMap peerHistoryFiles = new HashMap();

    /** Full path of the store, without the ".his"/".tmp" suffix */
    private String _fileName;

    // Temp log stream that appended Phrames are written to.
    private OutputStream _stream;

    // A cache of parsed records from the history file
    private Array _cache;
    // "dirty" flag for optimizing flushes
    private boolean _dirty = false;

    private static String _fullPathBase;
	
	/** Open the history store with the given name under the base path */
	public HistoryStore(String name) {
        Debug.debugln("Creating HistoryStore " + name);
		_fileName = _fullPath(name);

		try {
			_loadCache();
		} catch(IOException e) {
            Debug.printException(e, true);
		}

		// A leftover .tmp means earlier appends never reached the .his file. The load above put
		// them in the cache and set _dirty, so this flush writes them into .his and deletes the
		// .tmp.
		if (new File(_fileName + TMP_SUFFIX).exists()) {
			flush(false);
		}

	}
	
	
	/** Set the base path, then open the global history store. */
	public static void init(String basePath) {

        setBaseForFullPath(basePath);
		init();
	}

	/** Open the global history store and move its records
	 	into the per-peer stores. */
	 public static void init() {

	    // The global store is created and migrated only once, and later calls do nothing.
	    if (historyFile == null) {
	        historyFile = new HistoryStore(HISTORY_FILENAME);
	        historyFile.migrateRecords();
	    }
	 }

	/** Close the global history store and all per-peer stores */
	public static void shutdown() {
	    if (historyFile != null) {
	        historyFile.close();
	    }

	    HashMapIterator hi = peerHistoryFiles.begin();
	    while (!hi.atEnd()) {
	        ((HistoryStore) hi.value()).close();
	        hi.advance();
	    }
	}


    /**
    *
    * Return the HistoryStore to append Dinglets to.
    *
    */
    public static HistoryStore getHistoryFile() {
        return getHistoryFile("");
    }

    /**
     *
     * Return the HistoryStore for the given peer URL, or the global one
     * if the URL is null or empty.
     *
     */
    public static HistoryStore getHistoryFile(String peerUrl) {

        if (peerUrl == null || peerUrl.equals("")) {
            return historyFile;
        } else {

            // Peer stores are keyed by full path without the suffix. For example, a file name
            // "x.his" gives store name "x" and key base + "x", so each peer file has one instance.
            String fname = PlatformUtils.fileNameForWhoDPURL(peerUrl, HIS_SUFFIX);
            fname = fname.substring(0, fname.lastIndexOf(HIS_SUFFIX));
            String fullPath = _fullPath(fname);

            HistoryStore newHist = (HistoryStore) peerHistoryFiles.get(fullPath);

            if (newHist == null) {
                newHist = new HistoryStore(fname);
                peerHistoryFiles.put(fullPath, newHist);
            }
                return newHist;
            }
        }
    

    public static HistoryStore getHistoryFile(PeerVizCard pvc) {

        return getHistoryFile(pvc.getWhodpURL().toString());
    }
	    

	/**
	*
	* Write any changes in memory to disk.
	*
	*/
	public synchronized void flush(boolean releaseCache) {
		Debug.debugln("HistoryStore.flush()");

        if (_stream != null) {
            try {
    			_stream.close();
            } catch (IOException e) {
                // Close errors on the temp log are ignored.
            }
			_stream = null;
		}
		if (_cache != null) {

           if (_dirty) {
				Debug.debugln("HistoryStore.flush() actually writing history file " + _fileName + HIS_SUFFIX);

                try {
                    // Write modified history contents
                    String outputFileName = _fileName + HIS_SUFFIX;
                    File outputFile = new File(outputFileName);
                    OutputStream os = new BufferedOutputStream(new FileOutputStream(outputFile));
                    Phrame targetPh;

                    // write all phrames and their associated keys
                    ArrayIterator i = _cache.begin();
                    while (!i.atEnd()) {
                        targetPh = (Phrame) i.get();
    					// Removed records are dropped only at this point, when .his is rewritten.
    					// Until then they stay in the cache carrying REMOVED_KEY.
    					if (!_isHistoryPhrameDeleted(targetPh)) {
    						// Every record is preceded by a newline, the same framing as the temp
    						// log. This lets _loadCache read both files with one loop.
    						os.write('\n');
    						targetPh.writeToStreamPretty(os);
    					}
                        i.advance();
                    }
                    os.close();

                    // The temp log is deleted only after .his has been fully written. If writing
                    // fails, the .tmp stays and its records are read again on the next load.
                    File tempFile = new File(_fileName + TMP_SUFFIX);
                    tempFile.delete();

                    // The cache is released only when something was written. After that, appends
                    // go only to the .tmp log until the cache is loaded again.
                    if (releaseCache) {
                        _cache.clear();
                        _cache = null;
                    } else {
                        _dirty = false;
                    }
                } catch (FileNotFoundException e) {
                    Debug.printException(e, true);
                } catch (IOException e) {
                    Debug.printException(e, true);
                }
            }
        }
    }

    public synchronized void close() {

        Debug.debugln("Closing history file " + _fileName + HIS_SUFFIX);

        // After flush(true) the cache is null, and later appends went only to the .tmp log.
        // Reloading here folds them into .his before closing.
        if (_cache == null && new File(_fileName + TMP_SUFFIX).exists()) {
            try {
                _loadCache();
            } catch (IOException e) {
                Debug.printException(e, true);
            }
        }
        flush(true);
    }

    public synchronized boolean append(Phrame p) {
        return append(p, true);
    }

    /** Append Phrame @param p to the history store */
    public synchronized boolean append(Phrame p, boolean flush) {
        boolean success = true;

        // Remember p in the cache:
        if (_cache != null && p != null) {
            _cache.add(p);
            _dirty = true;
        }

        // Save p on disk:
        if (flush) {

            // Each append is also written through to the .tmp log right away, so it survives a
            // crash before the next flush. The next load reads it back after the .his records.
            _ensureTempStreamOpen();
            if (_stream != null) {
                try {
                    _stream.write('\n');
                    p.writeToStreamPretty(_stream);
                    _stream.flush();
                } catch (IOException e) {
                    success = false;
                }
            }
        }
        return success;
    }


	/** Mark @param p as removed from the history store */
	public synchronized boolean remove(Phrame p) {
		boolean ret = false;
	    if (_cache != null && _cache.contains(p)) {

	        synchronized(p) {
    	        // Removal is only a mark and is not written to the temp log. It reaches disk on
    	        // the next flush that rewrites .his.
    	        p.set(REMOVED_KEY, new Integer(1));
	        }

			_dirty = true;
	        ret = true;
	    }

	    return ret;
	}

	public synchronized boolean remove(Dinglet d) {
	    d.toPhrame();

	    if (_cache != null) {
	        Phrame tp = findPhrame(d);
	        if (tp != null) {
	            return remove(tp);
	        }
	    }
		return false;
	}	

	protected Phrame findPhrame(Dinglet d) {
		Phrame p = d.toPhrame();

		ArrayIterator i = _cache.begin();
		while (!i.atEnd()) {
			Phrame tp = (Phrame) i.get();
			// Matching uses Phrame.equals, and only the first equal record is returned. With
			// duplicates, only that one is found or removed.
			if (p.equals(tp)) {
                return tp;
			}
			i.advance();
		}
		return null;
	}

	public boolean contains(Dinglet d) {
		// After flush(true) released the cache, it is loaded again before searching.
		try {
			_loadCache();
		} catch(IOException e) {
			Debug.printException(e, true);
		}
	    if (findPhrame(d) == null) {
	        return false;
		} else {
			return true;
		}
	}

	public void peerHistoryMerge(PeerVizCard pvcNew, PeerVizCard pvcOld) {

		HistoryStore hsNew = HistoryStore.getHistoryFile(pvcNew);
		HistoryStore hsOld = HistoryStore.getHistoryFile(pvcOld);
		pvcNew.getWhodpURL().toString();

		ArrayIterator i = hsOld._cache.begin();

		while (!i.atEnd()) {
			Phrame oldP = (Phrame) i.get();

			// A clone is appended so the new store owns its own copy while the old record is
			// marked removed.
			hsNew.append((Phrame) oldP.clone(), false);
			hsOld.remove(oldP);
			i.advance();
		}

		// Both stores are marked dirty so the next flush rewrites both files.
		hsNew._dirty = true;
		hsOld._dirty = true;
	}

    /** Return an enumeration of Dinglet phrames contained in the filer */
    public Enumeration peerHistory(PeerVizCard pvc) {
        Array res = new Array();

        try {
            _addMatchingPhrames(pvc, res);
        } catch(IOException e) {
            res = null;
        }

        if (res == null) {
            return null;
        } else {
            return res.begin();
        }
    }

    /** Mark the peer's phrames as removed and return an enumeration of them */
    public Enumeration peerHistoryRemove(PeerVizCard pvc) {
        Array res = new Array();

        try {
            _addMatchingPhrames(pvc, res);
        } catch(IOException e) {
            res = null;
        }

        // Mark each matching phrame as removed
        ArrayIterator ai = res.begin();
        while (!ai.atEnd()) {
            remove((Phrame)ai.get());
            ai.advance();
        }

        if (res == null) {
            return null;
        } else {
            return res.begin();
        }
    }

	
	private synchronized boolean _ensureTempStreamOpen() {
		boolean success = true;

		if (_stream == null) {
			Debug.debugln("HistoryStore opening temp file " + _fileName + TMP_SUFFIX);
			try {
				// Opened in append mode: records already in the .tmp log stay until a flush writes
				// them into .his.
				File stream = new File(_fileName + TMP_SUFFIX);
				_stream = new BufferedOutputStream(new FileOutputStream(stream, true));
			} catch (IOException e) {
				success = false;
			}
		}

		return success;
	}
	
	
	/** Load the disk version up into cache */
	private synchronized void _loadCache() throws IOException {
		InputStream is = null;
		if (_cache == null) {

			Debug.debugln("HistoryStore loading cache for " + _fileName + HIS_SUFFIX);
			_cache = new Array();
			_dirty = false;

			// Read history
			//
			File inputFile = new File(_fileName + HIS_SUFFIX);
			if (inputFile.exists()) {
				try {
					is = new BufferedInputStream(new FileInputStream(inputFile));
				} catch (IOException e) {
					// The cache is reset to null so a later call tries the load again.
					_cache = null;
					throw e;
				}
			}

			if (is != null) {
				try {
					for (;;) {
						// Reading stops at the first IOException from the Phrame constructor. End
						// of file and a bad record both end the loop, and the records read so far
						// are kept.
						Phrame p = new Phrame(is);
						_cache.add(p);
					}
				} catch(IOException e) {
					// loop end
					Debug.debugln("History file " + _fileName + HIS_SUFFIX + " EOF, read " + _cache.size() + " records");
					is.close();
				}
			}

			// Read temp log

			if (_stream != null) {
				_stream.close();
				_stream = null;
			}

            is = null;

			File tempFile = new File(_fileName + TMP_SUFFIX);

			if (tempFile.exists()) {
				try {
					is = new BufferedInputStream(new FileInputStream(tempFile));
				} catch (IOException e) {
					_cache = null;
					throw e;
				}
			}

			if (is != null) {
				try {
					for (;;) {
						Phrame p = new Phrame(is);
						_cache.add(p);
						// Records from the temp log are not yet in .his, so the cache is dirty and
						// the next flush merges them.
						_dirty = true;
					}
				} catch(IOException e) {
					// loop end
					Debug.debugln("History temp file " + _fileName + TMP_SUFFIX + " EOF, read " + _cache.size() + " records");
					is.close();
				}
			}
		}
	}

	/** Add all non-removed phrames whose primary peer matches the card (all if none) */
	private synchronized void _addMatchingPhrames(PeerVizCard pvc, Array res) throws IOException {

        // A null card or a card without a URL matches every live record.
        String targetUrl = (pvc == null? null : (pvc.getWhodpURL() == null? null : pvc.getWhodpURL().toString()));

		// Ensure the cache is full
		try {
			_loadCache();
		} catch(IOException e) {
			Debug.printException(e, true);
		}

		Debug.debugln("HistoryStore matching records for " + (targetUrl == null? "(all)" : targetUrl));

        Phrame targetPh;
		ArrayIterator i = _cache.begin();
		while (!i.atEnd()) {
		    targetPh = (Phrame) i.get();
			if (!_isHistoryPhrameDeleted(targetPh)) {
                if (targetUrl == null || targetUrl.equals(targetPh.get("primaryPeer"))) {
					res.add(targetPh);
                }
			}
			i.advance();
		}
	}

	public boolean _isHistoryPhrameDeleted(Phrame p) {
	    Integer removed = null;

        synchronized(p) {
            removed = (Integer) p.get(REMOVED_KEY);
        }

	    // Any nonzero Integer counts as removed. An absent value or 0 means the record is live.
	    if (removed != null && !removed.equals(new Integer(0))) {
	        return true;
	    }
		return false;
	}

    protected synchronized void migrateRecords() {

        Debug.debugln("HistoryStore: migrating records from global history");

        ArrayIterator i = _cache.begin();
        Phrame targetPh;

        int valid = 0;

        while (!i.atEnd()) {
            targetPh = (Phrame) i.get();
            if (!_isHistoryPhrameDeleted(targetPh)) {

                valid++;
                // Live records with a non-empty primaryPeer are copied into that peer's store in
                // memory only (flush=false). The original is marked removed. The peer stores are
                // written below, then flush(true) rewrites the global file without the moved
                // records and releases its cache.
                String targetUrl = (String) targetPh.get("primaryPeer");

				// Records with a primary peer move to that peer's history store
                if (targetUrl != null && !targetUrl.equals("")) {
                    HistoryStore hf = getHistoryFile(targetUrl);
                    hf.append((Phrame) targetPh.clone(), false);
                    remove(targetPh);
                }
            }

            i.advance();
        }

        if (valid > 0) {

            HashMapIterator hi = peerHistoryFiles.begin();
            while (!hi.atEnd()) {
                ((HistoryStore) hi.value()).flush(false);
                hi.advance();
            }
        }
        flush(true);
    }


    public static void setBaseForFullPath(String finalPath) {
        String fullPath = finalPath;
        fullPath += File.separator + "filerstore";
		File fp = new File(fullPath);
		if (!fp.exists()) {
		    fp.mkdirs();
		}
        // The base always ends with a separator, so "/data" becomes "/data/filerstore/" and the
        // global store is "/data/filerstore/History". It must be set before any store is opened.
        _fullPathBase = fullPath + File.separator;
	}


	private static String _fullPath(String fname) {
            return _fullPathBase + fname;
    }
}
