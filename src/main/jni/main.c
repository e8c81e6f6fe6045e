/*
 * The "main" library: the natives of com.midevik.voxfx.tool.WavTreatment over the FMOD Ex C API.
 * One FMOD system at a time, held here with the sound, channel and DSPs of the current playback
 * or pass; the effect flags outlive Destroy and Create.
 */
#include <jni.h>
#include <string.h>
#include "fmod.h"

#define EFFECTS 6
#define PITCHSHIFT_EFFECT 1
#define BASE_FREQUENCY 44100
#define MAX_CHANNELS 32

#define NATIVE(type, name) JNIEXPORT type JNICALL Java_com_midevik_voxfx_tool_WavTreatment_##name

static FMOD_SYSTEM *gSystem = NULL;
static FMOD_SOUND *gSound = NULL;
static FMOD_CHANNEL *gChannel = NULL;
static FMOD_DSP *gDsp[EFFECTS + 1];
static int gEffects[EFFECTS + 1];

/* Indexed by WavTreatment's effect numbers, 1 to 6. */
static const FMOD_DSP_TYPE kDspTypes[EFFECTS + 1] = {
    FMOD_DSP_TYPE_PITCHSHIFT,
    FMOD_DSP_TYPE_PITCHSHIFT,
    FMOD_DSP_TYPE_TREMOLO,
    FMOD_DSP_TYPE_DISTORTION,
    FMOD_DSP_TYPE_FLANGE,
    FMOD_DSP_TYPE_SFXREVERB,
    FMOD_DSP_TYPE_ECHO
};

static int releaseFX(void)
{
    int i;
    for (i = 1; i <= EFFECTS; i++) {
        if (gDsp[i] != NULL) {
            FMOD_DSP_Remove(gDsp[i]);
            FMOD_DSP_Release(gDsp[i]);
            gDsp[i] = NULL;
        }
    }
    if (gChannel != NULL) FMOD_Channel_Stop(gChannel);
    gChannel = NULL;
    if (gSound != NULL) FMOD_Sound_Release(gSound);
    gSound = NULL;
    return FMOD_OK;
}

/* Plays the file at 44100 + freq Hz, from its end backwards when reverse is -1, through one DSP
   per active effect; -1 when it can't. */
static int playFile(JNIEnv *env, jstring filename, jfloat freq, jint reverse)
{
    const char *file;
    unsigned int length = 0;
    FMOD_RESULT result;
    int i;

    releaseFX();
    if (gSystem == NULL) return -1;
    file = (*env)->GetStringUTFChars(env, filename, NULL);
    result = FMOD_System_CreateSound(gSystem, file, FMOD_SOFTWARE, NULL, &gSound);
    (*env)->ReleaseStringUTFChars(env, filename, file);
    if (result != FMOD_OK) {
        gSound = NULL;
        return -1;
    }
    if (FMOD_System_PlaySound(gSystem, FMOD_CHANNEL_FREE, gSound, 1, &gChannel) != FMOD_OK) {
        gChannel = NULL;
        releaseFX();
        return -1;
    }
    for (i = 1; i <= EFFECTS; i++) {
        if (gEffects[i] && FMOD_System_CreateDSPByType(gSystem, kDspTypes[i], &gDsp[i]) == FMOD_OK) {
            if (i == PITCHSHIFT_EFFECT) FMOD_DSP_SetParameter(gDsp[i], FMOD_DSP_PITCHSHIFT_PITCH, 2.0f);
            FMOD_Channel_AddDSP(gChannel, gDsp[i], NULL);
        }
    }
    FMOD_Channel_SetFrequency(gChannel, (BASE_FREQUENCY + freq) * (reverse == -1 ? -1 : 1));
    if (reverse == -1) {
        FMOD_Sound_GetLength(gSound, &length, FMOD_TIMEUNIT_PCM);
        if (length > 0) FMOD_Channel_SetPosition(gChannel, length - 1, FMOD_TIMEUNIT_PCM);
    }
    FMOD_Channel_SetPaused(gChannel, 0);
    return 0;
}

NATIVE(jint, Create)(JNIEnv *env, jobject thiz)
{
    return FMOD_System_Create(&gSystem);
}

NATIVE(jint, Init)(JNIEnv *env, jobject thiz)
{
    if (gSystem == NULL) return -1;
    return FMOD_System_Init(gSystem, MAX_CHANNELS, FMOD_INIT_NORMAL, NULL);
}

NATIVE(jint, Destroy)(JNIEnv *env, jobject thiz)
{
    releaseFX();
    if (gSystem == NULL) return 0;
    FMOD_System_Close(gSystem);
    FMOD_System_Release(gSystem);
    gSystem = NULL;
    return 0;
}

/* Effect 0 is no effect: RemoveEffect(0) clears them all. */
NATIVE(void, ActiveEffect)(JNIEnv *env, jobject thiz, jint effect)
{
    if (effect >= 1 && effect <= EFFECTS) gEffects[effect] = 1;
}

NATIVE(void, RemoveEffect)(JNIEnv *env, jobject thiz, jint effect)
{
    if (effect == 0) memset(gEffects, 0, sizeof gEffects);
    else if (effect >= 1 && effect <= EFFECTS) gEffects[effect] = 0;
}

NATIVE(jint, PlayFile)(JNIEnv *env, jobject thiz, jstring filename, jfloat freq, jint reverse)
{
    return playFile(env, filename, freq, reverse);
}

NATIVE(jint, StopFile)(JNIEnv *env, jobject thiz)
{
    return (gChannel != NULL) ? FMOD_Channel_Stop(gChannel) : 0;
}

/* Writes the output of the (new) system into fileout as a mono 16-bit 44100 Hz WAV, faster than
   real time, then plays filein into it as PlayFile does; Update runs the pass. */
NATIVE(jint, CreateFX)(JNIEnv *env, jobject thiz, jstring filein, jstring fileout, jfloat freq, jint reverse)
{
    const char *out;
    FMOD_RESULT result;

    if (gSystem == NULL) return -1;
    FMOD_System_SetOutput(gSystem, FMOD_OUTPUTTYPE_WAVWRITER_NRT);
    FMOD_System_SetSoftwareFormat(gSystem, BASE_FREQUENCY, FMOD_SOUND_FORMAT_PCM16, 1, 0, FMOD_DSP_RESAMPLER_LINEAR);
    out = (*env)->GetStringUTFChars(env, fileout, NULL);
    result = FMOD_System_Init(gSystem, MAX_CHANNELS, FMOD_INIT_NORMAL, (void *) out);
    (*env)->ReleaseStringUTFChars(env, fileout, out);
    if (result != FMOD_OK) return -1;
    return playFile(env, filein, freq, reverse);
}

NATIVE(jint, ReleaseFX)(JNIEnv *env, jobject thiz)
{
    return releaseFX();
}

NATIVE(jint, Update)(JNIEnv *env, jobject thiz)
{
    return (gSystem != NULL) ? FMOD_System_Update(gSystem) : -1;
}

/* -1 once nothing plays, else how far the sound has played, from 0 to 1. */
NATIVE(jdouble, isProcessed)(JNIEnv *env, jobject thiz)
{
    FMOD_BOOL playing = 0;
    unsigned int position = 0, length = 0;

    if (gChannel == NULL || FMOD_Channel_IsPlaying(gChannel, &playing) != FMOD_OK || !playing) return -1;
    FMOD_Channel_GetPosition(gChannel, &position, FMOD_TIMEUNIT_PCM);
    FMOD_Sound_GetLength(gSound, &length, FMOD_TIMEUNIT_PCM);
    return (length > 0) ? (double) position / length : 0;
}
