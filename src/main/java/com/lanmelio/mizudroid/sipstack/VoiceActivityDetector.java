package com.lanmelio.mizudroid.sipstack;

// voice activity detection (silence suppression)

public final class VoiceActivityDetector {

	boolean muted = false;
	int errorCount = 0;

	PhoneCore logger = null; // log target, nothing is logged while it is null

	int maxSample = 932767;

	int highThreshold = 932735; // samples above this are reported as invalid

	int minSample = -932735; // samples below this are reported as invalid

	int unusableLevel = 932635; // a frame level above this marks the signal unusable

	int usableLevel = 927000; // a frame level below this makes the signal usable again

	// algorithm data
	int noMinimum = Integer.MAX_VALUE;

	int holdTime = 80; // ms of talk needed to leave silence

	int attackTime = 80 * 40; // ms of silence needed to leave talk

	int releaseTime = 80 * 60; // base ms of the threshold adjustment window

	int frameLength = -2; // the number of samples in a checked frame

	long lastCheckTime = PhoneCore.currentTimeMs(); // for detecting prolonged silence/talk and adjust threshold

	long lastModeTime = PhoneCore.currentTimeMs(); // for detecting rapid mode changes and adjust threshold accordingly

	boolean fastMode = false;

	int modeChanges = 0;

	int changeCount = 0; // the number of talk/silence mode changes
														// have been done so far

	long startTime = 0; // the time of the first check

	int thresholdChanges = 0; // the number of threshold adjustments

	// runtime states
	boolean enabled = true;
	boolean inbound;

	boolean debug = false;

	int preFrames = 0; // the number of frames of talk needed to leave silence

	int attackFrames = 0; // the number of frames of silence needed to leave talk

	int releaseFrames = 0; // base frame count of the threshold adjustment window

	boolean talking = false; // the current mode of voice activity

	int vadState = 0;

	int lastVadState = vadState;

	int pendingFrames = 0; // consecutive frames that differ from the current mode

	int level = 0, lastLevel = 0;

	int threshold = 0;

	int minLevel = noMinimum; // searching for the minimum sample level of a
								// talk for the adjustment of the threshold

	int maxSilence = 0; // searching for the maximum sample level of silence for
						// the adjustment of the threshold

	int talkCount = 0;

	int silenceCount = 0;

	float gain = 1; // auto gain

	long gainPeriod = 3000;

	long gainTime = PhoneCore.currentTimeMs();

	long sampleCount = 0;

	long levelSum = 0;

	float averageLevel = -1000;

	// arguments
	String name = "";

	int mode = 2;

	String tag = "";

	// support functions
	private static short toShort(byte a, byte b) {
		// Builds a signed 16-bit sample from two bytes, low byte first; the mask keeps the low
		// byte from sign-extending.
		int result = a & 255 | b << 8;
		return (short) result;
	}

	// Log the message with its priority and state
	private void log(int priority, String message_) {
		if (logger != null) {
			// Priorities 0 and 1 always pass; higher ones are dropped when above the logger's
			// level.
			if (priority > 1) // priorities 0 and 1 are logged regardless of the log level
				if (priority > logger.logLevel)
					return;

			StringBuilder sb = new StringBuilder();
			sb.append(message_).append(" [vad ").append(name).append(" is in ");
			sb.append(talking ? "TALKING" : "SILENT");
			sb.append(" (");

			switch (vadState) {
			case -2:
				sb.append("Silence");
				break;
			case -1:
				sb.append("Unknown, probably silence");
				break;
			case 1:
				sb.append("Unknown, probably talk");
				break;
			case 2:
				sb.append("Talk");
				break;
			default:
				sb.append("Unknown");
				break;
			}

			sb.append(") current level: ").append(PhoneCore.intToStr(level));
			sb.append(", treshold: ").append(PhoneCore.intToStr(threshold));
			sb.append(" minmax: ").append(PhoneCore.intToStr(maxSilence));
			sb.append("-").append(PhoneCore.intToStr(minLevel)).append("]");

			logger.log(priority, sb.toString(), false);
		}

	}

	/**
	 * The step value of the adaptive threshold tracking
	 */
	private int thresholdStep() {
		// Early on, with few mode changes, the step is 3, later 2, then 1; after 12 changes, 4000
		// adjustments or 120 s it is always 1.
		if (changeCount > 12 || thresholdChanges > 4000)
			return 1;
		else if ((PhoneCore.currentTimeMs() - startTime) > 120000) // 120 sec
			return 1;
		else if (changeCount < 2 && thresholdChanges < 200
				&& (PhoneCore.currentTimeMs() - startTime) < 10000) // 10 sec start the
														// search with a big
														// step
			return 3;
		else if (changeCount < 6 && thresholdChanges < 1000
				&& (PhoneCore.currentTimeMs() - startTime) < 40000) // 40 sec
			return 2;
		else
			return 1;
	}

	public VoiceActivityDetector(boolean inbound, PhoneCore logger, int mode, String name, String tag) {
		this.inbound = inbound;
		this.logger = logger;
		this.name = name;
		this.mode = mode;
		this.tag = tag;
	}

	/**
	 * Checks the 160 byte frame at offs, applies auto gain if needed, adapts the threshold
	 * and returns true if the frame is considered talk.
	 */
	private boolean processFrame(byte[] buff, int offs) {
		int i;

		// lazy initialization of values dependent from timing values
		if (frameLength * 2 != 160) // frame length is changed, we have to recalc frame values
		{
			frameLength = 80; // the number of samples in a checked frame
			preFrames = (holdTime + frameLength - 1) / frameLength;
			attackFrames = (attackTime + frameLength - 1) / frameLength;
			releaseFrames = (releaseTime + frameLength - 1) / frameLength;
		}

		level = 0;

		// Calculate the level of the incoming sound sequence

		// first the absolute sample values are summed
		int level1 = 0;
		int level3 = 0;
		int end = offs + 160;

		// Each frame is 160 bytes, which is 80 samples; level3 keeps the largest running sum seen.
		for (i = offs; i < end; i += 2) {
			level1 = toShort(buff[i], buff[i + 1]);

			if (level1 > highThreshold || level1 < minSample) {
				if (logger.logLevel > 5) {
					log(6, "WARNING, invalid frame value: " + PhoneCore.intToStr(level1));
				}
			}

			if (level1 < 0)
				level1 *= -1;

			level += level1;
			if (level > level3)
				level3 = level;
		}

		// This is the mean absolute sample value over the 80 samples.
		level = level / frameLength;

		// Per-direction statistics are gathered on the logger, so logger must be non-null here.
		if (inbound) {
			logger.inLevelSum += level;
			logger.inLevelCount++;
			if (level > logger.inLevelMax) {
				logger.inLevelMax = level;
			}
			logger.inLevelChecked = true;
		} else {
			logger.outLevelSum += level;
			logger.outLevelCount++;
			if (level > logger.outLevelMax) {
				logger.outLevelMax = level;
			}
			logger.outLevelChecked = true;
		}

		// Then the variance is calculated
		double var = 0.0;
		double s = 0.0;
		for (i = offs; i < end; i += 2) {
			level1 = toShort(buff[i], buff[i + 1]);

			s = level1 - level;

			var += Math.pow(s, 2.0);
		}

		// the square root of the variance is the standard deviation
		var = Math.sqrt(var / frameLength);

		// The final level is (mean + peak running sum / 80 + standard deviation) / 25. For
		// example, 2000, 2000 and 1000 give 200.
		level = ((level + level3 / frameLength + (int) var)) / 25;
		if (level < 0) {
			if (logger.logLevel > 5) {
				log(6, "WARNING,invalid level value: " + PhoneCore.intToStr(level));
			}
			errorCount++;
		} else if (level > unusableLevel) {
			errorCount++;
			if (errorCount == 1 && logger.logLevel > 5) {
				log(5, "WARNING,signal is unusable " + PhoneCore.intToStr(level));
			}
		}

		// While errors are pending, each frame counts as talk. One usable frame removes one error,
		// so N bad frames need N good ones.
		if (errorCount > 0) {
			if (level < usableLevel && level > 0) {
				errorCount--;
				if (errorCount <= 0) {
					if (logger.logLevel > 5) {
						log(5, "EVENT,signal return to usable " + PhoneCore.intToStr(level));
					}
				}
			}
			vadState = 1;
			talking = true;
			return talking;
		}

		// auto gain
		if ((mode == 3 || mode == 5) && (logger.isCallActive() || logger.callCount > 0)) {
			int currentLevel = level;

			if (sampleCount < 10000) {
				levelSum += currentLevel;
				sampleCount++;
			}

			if (PhoneCore.currentTimeMs() - gainTime > gainPeriod && sampleCount > 0)
			{
				gainTime = PhoneCore.currentTimeMs();
				// The level sum is divided by the period in ms, not by the frame count, so the
				// average scales with the frame rate.
				int averageCurr = (int) (levelSum / gainPeriod);
				levelSum = 0;
				sampleCount = 0;
				if (averageLevel < -999) {
					averageLevel = averageCurr;
				} else {
					// gain moves by 20% steps toward the ratio of the first average to the current
					// one, clamped to 0.25..4. A stable level stretches the period to 30 s, then
					// 60 s.
					float avg = averageLevel / averageCurr;
					if (avg - gain > .2 || avg - gain < -.2) // if changed more than 20%
					{
						if (avg > gain)
							gain *= 1.2;
						else if (avg < gain)
							gain *= 0.8;

						gainPeriod = 8 * 1000; // set shorter period while changing

						if (gain > 4)
							gain = 4;
						else if (gain < .25)
							gain = 0.25f;

						if (logger.logLevel >= 5) {
							log(5, "EVENT,average signal level is " + PhoneCore.intToStr(averageCurr) + ". auto gain set to: " + PhoneCore.floatToStr(gain));
						}
					} else {
						if (gainPeriod < 30 * 1000)
							gainPeriod = 30 * 1000;
						else
							gainPeriod = 60 * 1000;
					}
				}
			}

			if (gain != 1) {
				// apply gain for the current frame
				int value, converted;
				for (i = offs; i < end; i += 2) {
					value = AudioSamples.readShort(buff, i);
					converted = Math.round(value * gain);
					// Scaled samples are clamped one step inside the short range.
					AudioSamples.writeShort((short) ((converted <= Short.MIN_VALUE + 1) ? Short.MIN_VALUE + 1
									: ((converted >= Short.MAX_VALUE) ? Short.MAX_VALUE - 1 : converted)), buff, i);
				}
			}

			// Mode 3 uses only the gain, and every frame is reported as talk.
			if (mode == 3)
				return true;
		}

		lastLevel = level;

		if (startTime == 0)
			startTime = PhoneCore.currentTimeMs();

		// Decide the next state of voice activity
		boolean newTalking = level > threshold;
		if (talking == newTalking) // the determined state of checked audio
									// frame has no more difference from the
									// current state
		{
			vadState = talking ? 2 : -2;
			// A level within 4 of the threshold is marked as the uncertain state, ±1.
			if (threshold - level > -5 && threshold - level < 5)
				vadState = talking ? 1 : -1;

			pendingFrames = 0;

			// adjust the threshold when the same mode lasts too long
			if (PhoneCore.currentTimeMs() - lastCheckTime > 25 * 1000 || (!fastMode && (PhoneCore.currentTimeMs() - lastCheckTime > 13 * 1000))) {
				lastCheckTime = PhoneCore.currentTimeMs();

				if (newTalking) {
					// prolonged talk: raise the threshold
					if (threshold < 40000)
					{
						++thresholdChanges;
						threshold += thresholdStep();
						if (logger.logLevel > 5) {
							log(6, "EVENT,Too much talk. increasing treshold to " + PhoneCore.intToStr(threshold));
						}
					}
				} else {
					// prolonged silence: lower the threshold
					if (threshold > 10)
					{
						// The threshold drops by 1 while the change counter grows by the step.
						thresholdChanges += thresholdStep();
						--threshold;
						if (logger.logLevel > 5) {
							log(6, "EVENT,Too much silence. decreasing treshold to " + PhoneCore.intToStr(threshold));
						}
					}
				}
			}
		} else // signal level indicates a state different from the currently detected state
		{
			++pendingFrames;
			// Leaving talk needs attackFrames of differing frames; leaving silence needs
			// preFrames.
			if (pendingFrames < (talking ? attackFrames : preFrames)) // and minimum frame count has not been reached
			{
				if (talking && pendingFrames > 5) {
					vadState = 1;
				} else if (!talking) {
					vadState = -1;
				}
			} else {
				talking ^= true;
				vadState = talking ? 2 : -2;
				if (threshold - level > -5 && threshold - level < 5)
					vadState = talking ? 1 : -1;

				if (logger.logLevel >= 4 && logger.isCallActive() && logger.logLevel > 5) {
					log(4, "EVENT,Silence detection transition to " + (talking ? "Talk" : "Silent"));
				}

				minLevel = noMinimum;
				maxSilence = 0;
				talkCount = 0;
				silenceCount = 0;
				lastCheckTime = PhoneCore.currentTimeMs();
				changeCount++;

				// count the mode changes in 30 sec periods
				if (PhoneCore.currentTimeMs() - lastModeTime > 30000) {
					modeChanges = 0;
					lastModeTime = PhoneCore.currentTimeMs();
				}
				modeChanges++;
				if (modeChanges > 53 || (!fastMode && modeChanges > 34)) {
					thresholdChanges++;
					threshold -= thresholdStep();
					if (logger.logLevel > 4) {
						log(5, "EVENT,Too much mode change. decreasing treshold to " + PhoneCore.intToStr(threshold));
					}
				}
			}
		}

		// the first usable level initializes the threshold
		if (threshold == 0) {
			if (level > 1) {
				threshold = level * 2 / 3;
				if (logger.logLevel > 4) {
					log(5, "EVENT,Silence detection threshold initialised to threshold " + PhoneCore.intToStr(threshold));
				}
			}
			vadState = talking ? 1 : -1;
			return talking;
		}

		if (newTalking) {
			if (level < minLevel)
				minLevel = level;
			talkCount++;
		} else {
			if (level > maxSilence)
				maxSilence = level;
			silenceCount++;
		}

		// frame count of the threshold adjustment window
		int windowFrames;
		// The window widens over time from releaseFrames/3 (20 frames) to releaseFrames*3 (180
		// frames).
		if (changeCount <= 12 && thresholdChanges <= 4000 && PhoneCore.currentTimeMs() - startTime <= 120000) {
			if (changeCount < 2 && thresholdChanges < 200 && PhoneCore.currentTimeMs() - startTime < 10000)
				windowFrames = releaseFrames / 3;
			else if (changeCount < 6 && thresholdChanges < 1000 && PhoneCore.currentTimeMs() - startTime < 40000)
				windowFrames = releaseFrames;
			else
				windowFrames = releaseFrames * 2;
		} else
			windowFrames = releaseFrames * 3;

		if (talkCount + silenceCount > windowFrames) {
			// A window that was all talk pulls the threshold toward the lowest talk level, by a
			// fraction that shrinks over time from 1/2 to 1/6.
			if (talkCount >= windowFrames) {
				// move the threshold towards the minimum talk level
				int delta;
				if (thresholdChanges <= 4000 && PhoneCore.currentTimeMs() - startTime <= 120000) {
					if (changeCount < 2 && thresholdChanges < 200 && PhoneCore.currentTimeMs() - startTime < 10000)
						delta = (minLevel - threshold) / 2;
					else if (changeCount < 4 && thresholdChanges < 500 && PhoneCore.currentTimeMs() - startTime < 20000)
						delta = (minLevel - threshold) / 3;
					else if (changeCount < 8 && thresholdChanges < 1000 && PhoneCore.currentTimeMs() - startTime < 40000)
						delta = (minLevel - threshold) / 4;
					else if (changeCount >= 18 || thresholdChanges >= 2000 || PhoneCore.currentTimeMs() - startTime >= 60000)
						delta = (minLevel - threshold) / 6;
					else
						delta = (minLevel - threshold) / 5;
				} else
					delta = (minLevel - threshold) / 6;

				if (delta != 0) {
					thresholdChanges++;
					threshold += delta;
					if (logger.logLevel > 6) {
						log(6, "EVENT,Silence detection threshold increased to " + PhoneCore.intToStr(threshold) + " (min: " + PhoneCore.intToStr(minLevel)
								+ ", delta: " + PhoneCore.intToStr(delta) + ", changes: " + PhoneCore.intToStr(changeCount) + ")");
					}
				}
			} else if (silenceCount >= windowFrames) {
				// move the threshold towards the maximum silence level
				int newThreshold = (threshold + maxSilence) / 2 + 1;
				if (threshold != newThreshold) {
					thresholdChanges++;
					if (logger.logLevel > 6) {
						log(6, "EVENT,Silence detection threshold decreased to " + PhoneCore.intToStr(newThreshold) + " from " + PhoneCore.intToStr(threshold)
								+ " with sm " + PhoneCore.intToStr(maxSilence));
					}
					threshold = newThreshold;
				}
			} else if (talkCount > silenceCount) {
				thresholdChanges++;
				threshold += thresholdStep();
				if (logger.logLevel > 5) {
					log(6, "EVENT,Silence detection threshold incremented to " + PhoneCore.intToStr(threshold) + " with " + PhoneCore.intToStr(thresholdStep())
							+ " signal= " + PhoneCore.intToStr(talkCount) + " " + PhoneCore.intToStr(maxSilence) + " silence= " + PhoneCore.intToStr(silenceCount) + " " + PhoneCore.intToStr(minLevel));
				}
			}
			// The min and max levels and the counters restart for each window.
			minLevel = noMinimum;
			maxSilence = 0;
			talkCount = 0;
			silenceCount = 0;
		}

		if (lastVadState != vadState) {
			lastVadState = vadState;
			if (logger.logLevel > 5) {
				log(6, "EVENT,vad status " + PhoneCore.intToStr(vadState));
			}
		}
		return talking;
	}

	final boolean isTalking() {
		return talking;
	}

	// Checks a buffer of 160 byte frames and returns the result of the last frame
	final boolean process(byte[] buff, int len) {
		int pos = 0;
		// Empty input is reported as silence; mode 0 or below skips detection and reports talk.
		if (len <= 0)
			return false;
		if (mode <= 0)
			return true;
		if (len == 160)
			return processFrame(buff, 0);
		if (len == 320) {
			processFrame(buff, 0);
			return processFrame(buff, 160);
		}
		// Any other multiple of 160 is processed frame by frame; a length that is not a multiple
		// of 160 counts as an error and is reported as talk.
		if (len % 160 == 0) {
			boolean result = false;
			for (; pos < len; pos += 160) {
				result = processFrame(buff, pos);
			}
			return result;
		}
		errorCount++;
		if (errorCount == 1 && logger.logLevel > 5) {
			log(6, "WARNING,buffer length is unusable " + PhoneCore.intToStr(len));
		}
		vadState = 1;
		talking = true;
		return talking;
	}
}
