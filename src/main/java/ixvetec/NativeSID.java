/*
 * Exposes the inherited SID state for preview: each voice's output scaled to about ±1, the filter
 * cutoff in hertz, and two ways of draining the averaged output accumulator into one DC-blocked
 * sample.
 */
package ixvetec;

import jemu.core.device.sound.SID;

final class NativeSID extends SID {
    NativeSID(int speed,boolean is8580){ super(speed,is8580); }
    NativeSID(int speed,boolean is8580,double gainA,double gainB,double gainC){ this(speed,is8580); outputGainA=gainA; outputGainB=gainB; outputGainC=gainC; }
    double voiceSample(int index){ return voice[index].getOutput()/32768.0; }
    double filterFrequency(){ return filterW0*clockSpeed/(2.0*Math.PI); }

    int sample16(){
        final int raw=(outputSampleCount > 0 ? (int)(outputAccumulator/outputSampleCount) : lastOutput);
        outputAccumulator=0; outputSampleCount=0;
        // Moves the DC estimate 1/256 of the way toward the raw level, so raw 1000 with state 0
        // makes it 3.
        dcFilterState += (raw-dcFilterState) >> 8;
        return Math.max(-32767,Math.min(32767,(raw-dcFilterState) >> 2));
    }
    int sample(){
        final int raw=(outputSampleCount > 0 ? (int)(outputAccumulator/outputSampleCount) : lastOutput);
        outputAccumulator=0; outputSampleCount=0;
        dcFilterState += (raw-dcFilterState) >> 8;
        return toAudioByte(raw-dcFilterState)-128 << 8;
    }
}
