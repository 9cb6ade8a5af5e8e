package com.lanmelio.mizudroid.sipstack;

/** Test signals: 16 bit little-endian PCM tones and the signal-to-noise ratio of a decoded copy. */
public final class Signals
{
    public static byte[] tone(int rate, int samples, double freq, int amplitude)
    {
        byte[] pcm = new byte[samples * 2];
        for (int i = 0; i < samples; i++)
            AudioSamples.writeShort((short) (amplitude * Math.sin(2 * Math.PI * freq * i / rate)), pcm, i * 2);
        return pcm;
    }

    /** SNR in dB of out against in, at the best delay of out up to maxDelay samples, past the first quarter. */
    public static double snr(byte[] in, byte[] out, int maxDelay)
    {
        int n = Math.min(in.length, out.length) / 2 - maxDelay;
        double best = -100;
        for (int d = 0; d <= maxDelay; d++)
        {
            double signal = 0, noise = 0;
            for (int i = n / 4; i < n; i++)
            {
                double x = AudioSamples.readShort(in, i * 2), y = AudioSamples.readShort(out, (i + d) * 2);
                signal += x * x;
                noise += (x - y) * (x - y);
            }
            best = Math.max(best, 10 * Math.log10(signal / Math.max(noise, 1)));
        }
        return best;
    }

    public static double energy(byte[] pcm)
    {
        double sum = 0;
        for (int i = 0; i < pcm.length / 2; i++)
            sum += Math.pow(AudioSamples.readShort(pcm, i * 2), 2);
        return sum;
    }
}
