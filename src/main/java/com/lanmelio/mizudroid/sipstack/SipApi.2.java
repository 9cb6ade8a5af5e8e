package com.lanmelio.mizudroid.sipstack;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Entry point for starting and stopping sound playback. playSound either feeds a file into the
 * outgoing voice stream of a line or the engine, or plays it locally through an AudioPlayer. It
 * returns true when playback was started or stopped, and false when nothing was done or an
 * exception was caught.
 */
public final class SipApi {

    IPhone phone = null;

    public String callId2 = "";

    public PhoneCore engine = null;
    public int defaultLine = 1;
    boolean fileLoaded = false;

    public CallSession callManager = null;

    boolean active2 = true;

    boolean inCall = false;
    int voiceSendTimer = 0;
    boolean resetPending = false;


    public AudioPlayer primaryPlayer = null;
    public AudioPlayer audioCodec = null;
    public AudioPlayer tertiaryPlayer = null;
    public AudioPlayer quaternaryPlayer = null;


    /**
     * oop > 0 starts playback and oop == 0 stops it. codec is used as a line selector, where 0 and
     * -2 skip the line lookup and other values up to 0 fall back to defaultLine. Every Throwable
     * is caught at the end, logged with the last cpos value, and turned into a false return.
     */
    private boolean playSound(int oop, String filename, int volume, boolean voiceSourceRemote, boolean usefile, boolean voiceSourceLocal, int codec, String audiodevice, boolean playRing) {
        CallLine c = null;
        int cpos = 0; // progress marker reported when an exception is logged
        try {
            // resetPending only changes when volume is positive. A call with volume 0 leaves the
            // previous request state untouched, whatever oop is.
            if (volume > 0) {
                if (oop > 0)
                    resetPending = true;
                else if (oop == 0)
                    resetPending = false;
            }

            // In audio modes 0 and 2 only local-source requests go on. Remote-only and device
            // playback requests return false here, before any buffers are touched.
            if ((engine.audioMode == 0) || (engine.audioMode == 2)) {
                if (!voiceSourceLocal) // always allowed for local voiceSource
                {
                    log(6, "EVENT, playsound ret because audio disabled");
                    return false;
                }
            }

            // An empty filename is replaced only when playRing is set. Otherwise it stays empty,
            // and the device branch then skips both URL downloads because they require a non-empty
            // name.
            if ((filename.length() <= 0) && playRing) {
                filename = "ring.wav";
            }

            fileLoaded = false;
            cpos = 6800;

            if ((codec != 0) && (codec != -2)) {
                if (callManager != null) {
                    // A positive defaultLine is used only when codec is up to 0. A positive codec
                    // is taken as the line number itself.
                    if ((defaultLine > 0) && (codec <= 0))
                        c = callManager.getLine(defaultLine, false);
                    else
                        c = callManager.getLine(codec, false);
                } else
                    c = null;
            }
            if (c != null) {
                // A line found for a different id is kept only while its mode is 7 to 16. For
                // start requests it is kept only while its mode is 7 to 14, otherwise playback
                // falls back to the engine-level buffer.
                if (c.codecId != codec) {

                    if ((c.mode >= 7) && (c.mode <= 16)) {
                        if (oop > 0) {
                            if (c.mode >= 15)
                                c = null;
                        }
                    } else
                        c = null;
                }
                // From here on codec holds the line's own id, so the logs and engine.fileLine
                // report the resolved line.
                if ((c != null) && (c.codecId > 0))
                    codec = c.codecId;
            }

            if (oop > 0) {
                log(5, "EVENT,playsound init " + PhoneCore.toText(oop) + " " + ((c != null) ? ("ep " + c.name) : "noep") + " " + PhoneCore.toText(codec) + " " + filename + "," + audiodevice + " " + PhoneCore.toText(volume) + " " + PhoneCore.toText(voiceSourceRemote) + " " + PhoneCore.toText(usefile) + " " + PhoneCore.toText(voiceSourceLocal) + " " + PhoneCore.toText(playRing));
            } else {
                log(5, "EVENT,playsound oop " + PhoneCore.toText(oop) + " " + ((c != null) ? ("ep " + c.name) : "noep") + " " + PhoneCore.toText(codec) + " " + filename + "," + audiodevice + " " + PhoneCore.toText(volume) + " " + PhoneCore.toText(voiceSourceRemote) + " " + PhoneCore.toText(usefile) + " " + PhoneCore.toText(voiceSourceLocal) + " " + PhoneCore.toText(playRing));
            }
            int n;

            // This branch sends a file to the remote party. The target is the resolved line's
            // buffer, or the engine's buffer when no line matched. State is cleared first, so a
            // failed load never leaves an older file playing.
            if (voiceSourceLocal && (oop > 0)) // localplay
            {
                cpos = 368002;
                if (c == null) {
                    engine.playState = 0;
                    engine.fileBuffer = null;
                    engine.fileName = "";
                    engine.fileLine = codec;
                    engine.fileFlags = 44;
                    engine.fileLength = 0;
                    engine.playState = 0;
                    engine.fileBuffer = null;
                } else {
                    c.playState = 0;
                    c.fileBuffer = null;
                    c.fileName = "";
                    c.fileFlags = 44;
                    c.fileLength = 0;
                    c.playState = 0;
                    c.fileBuffer = null;
                }

                if (usefile) {
                    cpos = 6803;
                    FileInputStream fis = new FileInputStream(filename);
                    cpos = 368003;
                    // available() is used as the file size and the single read may return fewer
                    // bytes. fileLength then holds the count actually read, which is also checked
                    // against the 100-byte minimum.
                    n = fis.available();
                    if (c == null) {
                        cpos = 368005;
                        engine.fileBuffer = new byte[n];
                        engine.fileLength = n = fis.read(engine.fileBuffer);
                    } else {
                        cpos = 368006;
                        // Source mode 3 with no sources left is reset to 0 before a per-line
                        // buffer is loaded.
                        if ((engine.sourceMode == 3) && (engine.sourceCount <= 0)) {
                            engine.sourceMode = 0;
                        }
                        c.fileBuffer = new byte[n];
                        c.fileLength = n = fis.read(c.fileBuffer);
                    }
                    fis.close();
                } else {
                    cpos = 510;
                    String path = engine.getServerPath(true);
                    if ((path.length() > 1) && (path.charAt(path.length() - 1) == '/')) // remove final  / char
                        path = path.substring(0, path.length() - 1);
                    String filename2 = path + '/' + filename;

                    cpos = 511;
                    URL url = engine.openUrl(filename2, 0);
                    if ((filename2.indexOf("https") == 0) || (filename2.indexOf("HTTPS") == 0)) {
                        engine.enableSsl();
                    }

                    URLConnection con = url.openConnection();
                    cpos = 512;

                    con.setAllowUserInteraction(false);
                    con.setConnectTimeout(5000);
                    con.setReadTimeout(14000);
                    InputStream st = null;
                    // A failed connect is only logged. st stays null, and the code below turns
                    // that into a logged warning and a false return.
                    try {
                        st = con.getInputStream();
                    } catch (Throwable e2) {
                        cpos = 514;
                        engine.logException(3, "loadplayfile2222 from " + filename2, e2);
                    }

                    cpos = 519;
                    if (st != null) {
                        log(5, "EVENT,fileplayback download2 from " + filename2);

                        cpos = 520;

                        DataInputStream dis = new DataInputStream(new BufferedInputStream(st));

                        byte[] buffer = new byte[1024];
                        cpos = 5;

                        if (c == null) {
                            cpos = 368009;
                            // The download buffer starts at 602000 bytes. Once more than 600000
                            // bytes have arrived, the data is copied into a 1802000-byte buffer
                            // and reading stops. This means at most about 601024 bytes are ever
                            // kept, and any further data is dropped.
                            engine.fileBuffer = new byte[600000 + 2000];
                            int rn = 0;
                            while ((n = dis.read(buffer)) > 0) {
                                System.arraycopy(buffer, 0, engine.fileBuffer, rn, n);
                                rn += n;
                                if (rn > 600000) {
                                    byte[] tmp = new byte[600000 + 128];
                                    System.arraycopy(engine.fileBuffer, 0, tmp, 0, rn);
                                    engine.fileBuffer = new byte[1800000 + 2000];
                                    System.arraycopy(tmp, 0, engine.fileBuffer, 0, rn);
                                    break;
                                }
                            }
                            engine.fileLength = rn;
                            n = rn;
                        } else {
                            cpos = 368010;
                            if ((engine.sourceMode == 3) && (engine.sourceCount <= 0)) {
                                engine.sourceMode = 0;
                            }

                            c.fileBuffer = new byte[600000 + 2000];
                            int rn = 0;
                            while ((n = dis.read(buffer)) > 0) {
                                System.arraycopy(buffer, 0, c.fileBuffer, rn, n);
                                rn += n;
                                if (rn > 600000) {
                                    byte[] tmp = new byte[600000 + 128];
                                    System.arraycopy(c.fileBuffer, 0, tmp, 0, rn);
                                    c.fileBuffer = new byte[1800000 + 2000];
                                    System.arraycopy(tmp, 0, c.fileBuffer, 0, rn);
                                    break;
                                }
                            }
                            c.fileLength = rn;
                            n = rn;
                        }
                        try {
                            dis.close();
                            st.close();
                        } catch (Throwable e2) {
                        }
                        cpos = 7;

                    } else {
                        log(3, "WARNING,fileplayback cannot download2 " + filename2);
                        return false;
                    }
                }

                // Fewer than 100 bytes is treated as a failed load and the buffer is released.
                // Playback itself only begins when playState is set to 2.
                if (n >= 100) {
                    log(5, "EVENT, voice playback to remote starting " + PhoneCore.toText(n) + " " + ((c == null) ? "noep" : "toep"));
                    if (c == null) {
                        engine.playState = 2; // start playback
                    } else {
                        c.playState = 2; // start playback
                    }
                    return true;
                } else {
                    log(5, "WARNING,fileplayback load failed");
                    if (c == null)
                        engine.fileBuffer = null;
                    else
                        c.fileBuffer = null;
                    return false;
                }
            } else if (voiceSourceRemote && !voiceSourceLocal) {
                cpos = 6807;
                log(5, "EVENT, start voice playback async");
                return false;
            } else if (voiceSourceLocal && (oop == 0)) {
                cpos = 6808;
                if (c == null) {
                    engine.playState = 0; // stop playback
                    engine.fileBuffer = null;
                    engine.fileName = "";
                    return true;
                } else {
                    c.playState = 0; // stop playback
                    c.fileBuffer = null;
                    c.fileName = "";
                    return true;
                }
            } else if (voiceSourceLocal) {
                return true;
            } else if (oop > 0) {
                cpos = 6810;
                boolean played = false;
                if (filename.equalsIgnoreCase("lastvoicerecord")) {
                    try {
                        cpos = 6811;
                        if (primaryPlayer != null) {
                            primaryPlayer.detach(null);
                            primaryPlayer = null;
                        }

                        if (audioCodec != null) {
                            audioCodec.detach(null);
                            audioCodec = null;
                        }

                        if (tertiaryPlayer != null) {
                            tertiaryPlayer.detach(null);
                            tertiaryPlayer = null;
                        }

                        if (quaternaryPlayer != null) {
                            quaternaryPlayer.detach(null);
                            quaternaryPlayer = null;
                        }

                        log(1, "EVENT,play last recorded audio");
                        cpos = 6812;
                        // The player is opened with a null line. play(1) is used for the last
                        // recording, while device playback of a ring buffer uses play(2).
                        primaryPlayer = engine.openPlayer((CallLine) null, 0, false);
                        cpos = 6813;
                        if (playRing)
                            primaryPlayer.loop = playRing;
                        primaryPlayer.play(1);
                        played = true;
                    } catch (Throwable e2) {
                        engine.logError(3, "playlastvoicerecord", e2);
                    }
                } else if ((audiodevice.length() > 0) && !audiodevice.equalsIgnoreCase("Default")) {
                    try {
                        cpos = 8811;
                        if (primaryPlayer != null) {
                            primaryPlayer.detach(null);
                            primaryPlayer = null;
                        }

                        if (audioCodec != null) {
                            audioCodec.detach(null);
                            audioCodec = null;
                        }

                        if (tertiaryPlayer != null) {
                            tertiaryPlayer.detach(null);
                            tertiaryPlayer = null;
                        }

                        if (quaternaryPlayer != null) {
                            quaternaryPlayer.detach(null);
                            quaternaryPlayer = null;
                        }

                        log(4, "EVENT,play to audiodev " + audiodevice);

                        // The ring buffer is cleared first, so a buffer left over from an earlier
                        // call cannot pass the 100-byte checks below.
                        engine.ringBuffer = null;
                        engine.ringLength = 0;

                        cpos = 8812;
                        String path = engine.getServerPath(true);

                        if ((filename.length() > 0) && ((path.indexOf("http") == 0) || (path.indexOf("HTTP") == 0))) {
                            try {
                                if (path.length() <= 0)
                                    path = engine.defaultServerUrl;
                                String filename2 = path + '/' + filename;

                                if ((filename2.indexOf("https") == 0) || (filename2.indexOf("HTTPS") == 0)) {
                                    engine.enableSsl();
                                }

                                URLConnection con = new URL(filename2).openConnection();
                                cpos = 512;

                                con.setAllowUserInteraction(false);
                                con.setConnectTimeout(6000);
                                con.setReadTimeout(14000);

                                cpos = 514;
                                InputStream st = con.getInputStream();
                                DataInputStream dis = new DataInputStream(new BufferedInputStream(st));
                                engine.ringLength = 0;
                                engine.ringBuffer = new byte[600000];

                                byte[] buffer = new byte[1024];
                                cpos = 368015;
                                while ((n = dis.read(buffer)) > 0) {
                                    // The ring buffer holds under 600000 bytes. The chunk that
                                    // would reach that limit is dropped and reading stops.
                                    if ((engine.ringLength + n) >= 600000) break;
                                    System.arraycopy(buffer, 0, engine.ringBuffer, engine.ringLength, n);
                                    engine.ringLength += n;
                                }
                                cpos = 6;

                                try {
                                    dis.close();
                                    st.close();
                                    cpos = 66;
                                } catch (Throwable e2) {
                                }

                                if (engine.ringLength >= 100)
                                    log(5, "EVENT, start ring voice playback3aa " + PhoneCore.toText(engine.ringLength));
                            } catch (Throwable e2) {
                                engine.logError(3, "downloadsoundfile1 " + filename + " (" + PhoneCore.toText(cpos) + ")", e2);
                            }
                        }
                        if ((engine.ringLength < 100)) {
                            cpos = 11000;
                            try {
                                log(5, "EVENT, start ring voice playback3");
                                ClassLoader cl = getClass().getClassLoader();
                                InputStream st;
                                cpos = 12001;
                                st = cl.getResourceAsStream("webphone/" + filename);
                                cpos = 11001;
                                n = st.available();
                                if (n >= 100) {
                                    cpos = 11004;
                                    engine.ringLength = 0;
                                    engine.ringBuffer = new byte[n];


                                    cpos = 11005;
                                    // The first 44 bytes of the buffer are left empty and the data
                                    // is read starting at offset 44. ringLength is set to the
                                    // number of bytes that read returned, not to n. A null
                                    // resource stream throws here and is logged by the catch
                                    // below.
                                    engine.ringLength = st.read(engine.ringBuffer, 44, n - 44);
                                    try {
                                        st.close();
                                    } catch (Throwable e2) {
                                    }
                                    cpos = 11006;
                                    log(5, "EVENT,ring file bytes is: " + PhoneCore.toText(n));
                                } else {
                                    cpos = 11003;
                                    log(1, "EVENT,too few bytes readed from file " + PhoneCore.toText(n));
                                }
                            } catch (Throwable e2) {
                                engine.logError(3, "downloadsoundfile2 (" + PhoneCore.toText(cpos) + ")", e2);
                            }
                        }

                        // This last attempt runs only when the server path does not start with
                        // http or HTTP. A path with no scheme makes new URL throw, and that is
                        // logged by the catch below.
                        if ((engine.ringLength < 100) && (filename.length() > 0) && (path.indexOf("http") != 0) && (path.indexOf("HTTP") != 0)) {
                            cpos = 368020;
                            try {
                                if (path.length() <= 0)
                                    path = engine.defaultServerUrl;
                                String filename2 = path + '/' + filename;
                                URL url = new URL(filename2);

                                if ((filename2.indexOf("https") == 0) || (filename2.indexOf("HTTPS") == 0)) {
                                    engine.enableSsl();
                                }

                                URLConnection con = url.openConnection();
                                cpos = 512;

                                con.setAllowUserInteraction(false);
                                con.setConnectTimeout(6000);
                                con.setReadTimeout(14000);

                                cpos = 514;
                                InputStream st = con.getInputStream();
                                DataInputStream dis = new DataInputStream(new BufferedInputStream(st));
                                engine.ringLength = 0;
                                engine.ringBuffer = new byte[600000];

                                byte[] buffer = new byte[1024];
                                while ((n = dis.read(buffer)) > 0) {
                                    if ((engine.ringLength + n) >= 600000) break;
                                    System.arraycopy(buffer, 0, engine.ringBuffer, engine.ringLength, n);
                                    engine.ringLength += n;
                                }
                                cpos = 6;

                                try {
                                    dis.close();
                                    st.close();
                                    cpos = 66;
                                } catch (Throwable e2) {
                                }
                                if (engine.ringLength >= 100)
                                    log(5, "EVENT, start ring voice playback3aaxrg " + PhoneCore.toText(engine.ringLength));
                            } catch (Throwable e2) {
                                engine.logError(3, "downloadsoundfile14441 " + filename + " (" + PhoneCore.toText(cpos) + ")", e2);
                            }
                        }

                        // A player is opened only if one of the sources produced at least 100
                        // bytes. Otherwise the call still returns true without any sound being
                        // played.
                        if (engine.ringLength >= 100) {
                            cpos = 368021;
                            log(5, "EVENT, start voice playback with audioplayer1 " + PhoneCore.toText(engine.ringLength));
                            primaryPlayer = engine.openPlayer((CallLine) null, 0, playRing);
                            cpos = 8813;
                            primaryPlayer.deviceName = audiodevice;

                            if (playRing)
                                primaryPlayer.loop = playRing;
                            primaryPlayer.play(2);
                            played = true;
                        }
                    } catch (Throwable e2) {
                        engine.logError(3, "playsoundfileinner", e2);
                    }
                }
                // Whether or not anything played, this branch returns true; the result only
                // changes cpos.
                if (!played)
                    cpos = 6814;
                return true;
            } else {
                cpos = 6816;
                log(3, "EVENT,stop file playback");
                engine.playState = 0; // stop playback
                engine.fileBuffer = null;
                boolean cleared = false;
                if (engine.fileName.length() > 0) {
                    engine.fileName = "";
                    cleared = true;
                }
                cpos = 6817011;
                if ((primaryPlayer != null) || (audioCodec != null) || (tertiaryPlayer != null) || (quaternaryPlayer != null)) {
                    cpos = 16817;
                    if (primaryPlayer != null) {
                        cpos = 6817;
                        primaryPlayer.detach(null);
                        primaryPlayer = null;
                    }
                    if (audioCodec != null) {
                        audioCodec.detach(null);
                        audioCodec = null;
                    }
                    if (tertiaryPlayer != null) {
                        tertiaryPlayer.detach(null);
                        tertiaryPlayer = null;
                    }
                    if (quaternaryPlayer != null) {
                        quaternaryPlayer.detach(null);
                        quaternaryPlayer = null;
                    }
                } else {
                    if (!cleared) {
                        log(3, "EVENT,no playback in progress");
                        return false;
                    }
                    return true;
                }
                // The ring buffer length is reset only after at least one player was detached.
                engine.ringLength = 0;
                return true;
            }
        } catch (Throwable e) {
            engine.logError(1, "API_PlaySound (" + PhoneCore.toText(cpos) + ")", e);
        }
        return false;
    }
}
