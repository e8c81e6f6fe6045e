/*
 * Stand-in for the FMOD Ex C API header: only the types, constants and functions that the "main"
 * library (src/main/jni/main.c) calls. The values are this stand-in's own. Its engine is
 * stubs/fmodex/fmodex.c.
 */
#ifndef FMOD_H
#define FMOD_H

typedef enum {
    FMOD_OK,
    FMOD_ERR_FILE_NOTFOUND,
    FMOD_ERR_FORMAT,
    FMOD_ERR_INVALID_HANDLE,
    FMOD_ERR_INVALID_PARAM,
    FMOD_ERR_CHANNEL_ALLOC,
    FMOD_ERR_MEMORY
} FMOD_RESULT;

typedef struct FMOD_SYSTEM FMOD_SYSTEM;
typedef struct FMOD_SOUND FMOD_SOUND;
typedef struct FMOD_CHANNEL FMOD_CHANNEL;
typedef struct FMOD_DSP FMOD_DSP;
typedef struct FMOD_DSPCONNECTION FMOD_DSPCONNECTION;
typedef struct FMOD_CREATESOUNDEXINFO FMOD_CREATESOUNDEXINFO;

typedef int FMOD_BOOL;
typedef unsigned int FMOD_MODE;
typedef unsigned int FMOD_INITFLAGS;
typedef unsigned int FMOD_TIMEUNIT;

#define FMOD_SOFTWARE     0x00000040
#define FMOD_INIT_NORMAL  0x00000000
#define FMOD_TIMEUNIT_PCM 0x00000002

typedef enum { FMOD_CHANNEL_FREE = -1 } FMOD_CHANNELINDEX;
typedef enum { FMOD_OUTPUTTYPE_AUTODETECT, FMOD_OUTPUTTYPE_WAVWRITER_NRT } FMOD_OUTPUTTYPE;
typedef enum { FMOD_SOUND_FORMAT_PCM16 } FMOD_SOUND_FORMAT;
typedef enum { FMOD_DSP_RESAMPLER_LINEAR } FMOD_DSP_RESAMPLER;
typedef enum {
    FMOD_DSP_TYPE_PITCHSHIFT,
    FMOD_DSP_TYPE_TREMOLO,
    FMOD_DSP_TYPE_DISTORTION,
    FMOD_DSP_TYPE_FLANGE,
    FMOD_DSP_TYPE_SFXREVERB,
    FMOD_DSP_TYPE_ECHO
} FMOD_DSP_TYPE;
typedef enum { FMOD_DSP_PITCHSHIFT_PITCH } FMOD_DSP_PITCHSHIFT;

FMOD_RESULT FMOD_System_Create(FMOD_SYSTEM **system);
FMOD_RESULT FMOD_System_Release(FMOD_SYSTEM *system);
FMOD_RESULT FMOD_System_SetOutput(FMOD_SYSTEM *system, FMOD_OUTPUTTYPE output);
FMOD_RESULT FMOD_System_SetSoftwareFormat(FMOD_SYSTEM *system, int samplerate, FMOD_SOUND_FORMAT format,
    int numoutputchannels, int maxinputchannels, FMOD_DSP_RESAMPLER resamplemethod);
FMOD_RESULT FMOD_System_Init(FMOD_SYSTEM *system, int maxchannels, FMOD_INITFLAGS flags, void *extradriverdata);
FMOD_RESULT FMOD_System_Close(FMOD_SYSTEM *system);
FMOD_RESULT FMOD_System_Update(FMOD_SYSTEM *system);
FMOD_RESULT FMOD_System_CreateSound(FMOD_SYSTEM *system, const char *name_or_data, FMOD_MODE mode,
    FMOD_CREATESOUNDEXINFO *exinfo, FMOD_SOUND **sound);
FMOD_RESULT FMOD_System_PlaySound(FMOD_SYSTEM *system, FMOD_CHANNELINDEX channelid, FMOD_SOUND *sound,
    FMOD_BOOL paused, FMOD_CHANNEL **channel);
FMOD_RESULT FMOD_System_CreateDSPByType(FMOD_SYSTEM *system, FMOD_DSP_TYPE type, FMOD_DSP **dsp);

FMOD_RESULT FMOD_Sound_GetLength(FMOD_SOUND *sound, unsigned int *length, FMOD_TIMEUNIT lengthtype);
FMOD_RESULT FMOD_Sound_Release(FMOD_SOUND *sound);

FMOD_RESULT FMOD_Channel_SetFrequency(FMOD_CHANNEL *channel, float frequency);
FMOD_RESULT FMOD_Channel_SetPosition(FMOD_CHANNEL *channel, unsigned int position, FMOD_TIMEUNIT postype);
FMOD_RESULT FMOD_Channel_GetPosition(FMOD_CHANNEL *channel, unsigned int *position, FMOD_TIMEUNIT postype);
FMOD_RESULT FMOD_Channel_SetPaused(FMOD_CHANNEL *channel, FMOD_BOOL paused);
FMOD_RESULT FMOD_Channel_IsPlaying(FMOD_CHANNEL *channel, FMOD_BOOL *isplaying);
FMOD_RESULT FMOD_Channel_Stop(FMOD_CHANNEL *channel);
FMOD_RESULT FMOD_Channel_AddDSP(FMOD_CHANNEL *channel, FMOD_DSP *dsp, FMOD_DSPCONNECTION **connection);

FMOD_RESULT FMOD_DSP_SetParameter(FMOD_DSP *dsp, int index, float value);
FMOD_RESULT FMOD_DSP_Remove(FMOD_DSP *dsp);
FMOD_RESULT FMOD_DSP_Release(FMOD_DSP *dsp);

#endif
