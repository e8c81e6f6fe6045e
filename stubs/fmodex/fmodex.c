/*
 * Stand-in for the FMOD Ex engine (libfmodex), not the engine: only what the "main" library
 * calls, with no real DSP and no sound heard. Sounds are 16-bit PCM WAV files read whole. A
 * channel plays its sound at a frequency in frames per second (a negative one plays backwards)
 * from a position, and stops at the sound's end. With the WAV-writer output each update mixes one
 * block of the playing channels, resampled at their frequency, into the WAV file named at init;
 * with real-time output each update moves the channels on by the time elapsed. DSPs of any type
 * are created, attached and removed, and pass the sound through unchanged.
 */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include "fmod.h"

#define MAX_CHANNELS 32
#define BLOCK 1024

struct FMOD_SOUND {
    FMOD_SYSTEM *system;
    short *pcm;
    unsigned int frames;
    int channels;
    int rate;
};

struct FMOD_CHANNEL {
    FMOD_SOUND *sound;      /* NULL when the channel is free */
    double position;        /* in frames */
    float frequency;
    FMOD_BOOL paused;
    double last;            /* when real-time output last moved it on, in seconds */
};

struct FMOD_DSP {
    FMOD_CHANNEL *channel;
};

struct FMOD_SYSTEM {
    FMOD_OUTPUTTYPE output;
    int rate;
    int outchannels;
    int maxchannels;
    FILE *wav;
    unsigned int datasize;
    FMOD_CHANNEL channels[MAX_CHANNELS];
};

static double now(void)
{
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec + ts.tv_nsec / 1e9;
}

static void put16(unsigned char *p, unsigned int v) { p[0] = v; p[1] = v >> 8; }
static void put32(unsigned char *p, unsigned int v) { put16(p, v); put16(p + 2, v >> 16); }
static unsigned int get16(const unsigned char *p) { return p[0] | p[1] << 8; }
static unsigned int get32(const unsigned char *p) { return get16(p) | get16(p + 2) << 16; }

static void write_header(FMOD_SYSTEM *s)
{
    unsigned char h[44];
    memcpy(h, "RIFF", 4);
    put32(h + 4, 36 + s->datasize);
    memcpy(h + 8, "WAVEfmt ", 8);
    put32(h + 16, 16);
    put16(h + 20, 1);
    put16(h + 22, s->outchannels);
    put32(h + 24, s->rate);
    put32(h + 28, s->rate * s->outchannels * 2);
    put16(h + 32, s->outchannels * 2);
    put16(h + 34, 16);
    memcpy(h + 36, "data", 4);
    put32(h + 40, s->datasize);
    fseek(s->wav, 0, SEEK_SET);
    fwrite(h, 1, sizeof h, s->wav);
    fseek(s->wav, 0, SEEK_END);
}

/* The sound at a fractional frame, its channels averaged, interpolated linearly. */
static double sample(const FMOD_SOUND *snd, double position)
{
    unsigned int i = (unsigned int) position, j = (i + 1 < snd->frames) ? i + 1 : i;
    double frac = position - i, sum = 0;
    int c;
    for (c = 0; c < snd->channels; c++)
        sum += snd->pcm[i * snd->channels + c] * (1 - frac) + snd->pcm[j * snd->channels + c] * frac;
    return sum / snd->channels;
}

static void advance(FMOD_CHANNEL *ch, double frames)
{
    ch->position += frames;
    if (ch->position < 0 || ch->position >= ch->sound->frames) ch->sound = NULL;
}

FMOD_RESULT FMOD_System_Create(FMOD_SYSTEM **system)
{
    *system = calloc(1, sizeof(FMOD_SYSTEM));
    if (*system == NULL) return FMOD_ERR_MEMORY;
    (*system)->rate = 48000;
    (*system)->outchannels = 2;
    return FMOD_OK;
}

FMOD_RESULT FMOD_System_SetOutput(FMOD_SYSTEM *system, FMOD_OUTPUTTYPE output)
{
    system->output = output;
    return FMOD_OK;
}

FMOD_RESULT FMOD_System_SetSoftwareFormat(FMOD_SYSTEM *system, int samplerate, FMOD_SOUND_FORMAT format,
    int numoutputchannels, int maxinputchannels, FMOD_DSP_RESAMPLER resamplemethod)
{
    system->rate = samplerate;
    system->outchannels = numoutputchannels;
    return FMOD_OK;
}

/* For the WAV writer, extradriverdata names the output file. */
FMOD_RESULT FMOD_System_Init(FMOD_SYSTEM *system, int maxchannels, FMOD_INITFLAGS flags, void *extradriverdata)
{
    system->maxchannels = (maxchannels < MAX_CHANNELS) ? maxchannels : MAX_CHANNELS;
    if (system->output == FMOD_OUTPUTTYPE_WAVWRITER_NRT) {
        system->wav = fopen((const char *) extradriverdata, "wb");
        if (system->wav == NULL) return FMOD_ERR_FILE_NOTFOUND;
        system->datasize = 0;
        write_header(system);
    }
    return FMOD_OK;
}

FMOD_RESULT FMOD_System_Close(FMOD_SYSTEM *system)
{
    int i;
    for (i = 0; i < MAX_CHANNELS; i++) system->channels[i].sound = NULL;
    if (system->wav != NULL) {
        write_header(system);
        fclose(system->wav);
        system->wav = NULL;
    }
    system->maxchannels = 0;
    return FMOD_OK;
}

FMOD_RESULT FMOD_System_Release(FMOD_SYSTEM *system)
{
    FMOD_System_Close(system);
    free(system);
    return FMOD_OK;
}

FMOD_RESULT FMOD_System_Update(FMOD_SYSTEM *system)
{
    int i, c, f;
    unsigned char out[2];
    if (system->output != FMOD_OUTPUTTYPE_WAVWRITER_NRT) {
        double t = now();
        for (i = 0; i < MAX_CHANNELS; i++) {
            FMOD_CHANNEL *ch = &system->channels[i];
            if (ch->sound != NULL && !ch->paused) advance(ch, (t - ch->last) * ch->frequency);
            ch->last = t;
        }
        return FMOD_OK;
    }
    if (system->wav == NULL) return FMOD_ERR_INVALID_HANDLE;
    for (f = 0; f < BLOCK; f++) {
        double mix = 0;
        for (i = 0; i < MAX_CHANNELS; i++) {
            FMOD_CHANNEL *ch = &system->channels[i];
            if (ch->sound == NULL || ch->paused) continue;
            mix += sample(ch->sound, ch->position);
            advance(ch, (double) ch->frequency / system->rate);
        }
        if (mix > 32767) mix = 32767;
        if (mix < -32768) mix = -32768;
        put16(out, (unsigned int) (int) mix);
        for (c = 0; c < system->outchannels; c++) fwrite(out, 1, 2, system->wav);
        system->datasize += 2 * system->outchannels;
    }
    return FMOD_OK;
}

FMOD_RESULT FMOD_System_CreateSound(FMOD_SYSTEM *system, const char *name_or_data, FMOD_MODE mode,
    FMOD_CREATESOUNDEXINFO *exinfo, FMOD_SOUND **sound)
{
    unsigned char riff[12], chunk[8], fmt[16];
    unsigned int size, i;
    int has_fmt = 0;
    FILE *file = fopen(name_or_data, "rb");
    *sound = NULL;
    if (file == NULL) return FMOD_ERR_FILE_NOTFOUND;
    if (fread(riff, 1, 12, file) == 12 && !memcmp(riff, "RIFF", 4) && !memcmp(riff + 8, "WAVE", 4)) {
        while (fread(chunk, 1, 8, file) == 8) {
            size = get32(chunk + 4);
            if (!memcmp(chunk, "fmt ", 4) && size >= 16 && fread(fmt, 1, 16, file) == 16) {
                has_fmt = 1;
                fseek(file, size - 16 + (size & 1), SEEK_CUR);
            } else if (!memcmp(chunk, "data", 4)) {
                FMOD_SOUND *snd;
                if (!has_fmt || get16(fmt) != 1 || get16(fmt + 2) == 0 || get16(fmt + 14) != 16) break;
                snd = calloc(1, sizeof(FMOD_SOUND));
                if (snd == NULL || (snd->pcm = malloc(size + 2)) == NULL) {
                    free(snd);
                    break;
                }
                snd->system = system;
                snd->channels = get16(fmt + 2);
                snd->rate = get32(fmt + 4);
                /* A file cut short keeps the frames it holds. */
                size = fread(snd->pcm, 1, size, file);
                snd->frames = size / 2 / snd->channels;
                for (i = 0; i < size / 2; i++) snd->pcm[i] = (short) get16((unsigned char *) &snd->pcm[i]);
                fclose(file);
                *sound = snd;
                return FMOD_OK;
            } else {
                fseek(file, size + (size & 1), SEEK_CUR);
            }
        }
    }
    fclose(file);
    return FMOD_ERR_FORMAT;
}

FMOD_RESULT FMOD_System_PlaySound(FMOD_SYSTEM *system, FMOD_CHANNELINDEX channelid, FMOD_SOUND *sound,
    FMOD_BOOL paused, FMOD_CHANNEL **channel)
{
    int i;
    for (i = 0; i < system->maxchannels; i++) {
        FMOD_CHANNEL *ch = &system->channels[i];
        if (ch->sound != NULL) continue;
        ch->sound = sound;
        ch->position = 0;
        ch->frequency = sound->rate;
        ch->paused = paused;
        ch->last = now();
        *channel = ch;
        return FMOD_OK;
    }
    return FMOD_ERR_CHANNEL_ALLOC;
}

FMOD_RESULT FMOD_System_CreateDSPByType(FMOD_SYSTEM *system, FMOD_DSP_TYPE type, FMOD_DSP **dsp)
{
    *dsp = calloc(1, sizeof(FMOD_DSP));
    return (*dsp == NULL) ? FMOD_ERR_MEMORY : FMOD_OK;
}

FMOD_RESULT FMOD_Sound_GetLength(FMOD_SOUND *sound, unsigned int *length, FMOD_TIMEUNIT lengthtype)
{
    *length = sound->frames;
    return FMOD_OK;
}

FMOD_RESULT FMOD_Sound_Release(FMOD_SOUND *sound)
{
    int i;
    for (i = 0; i < MAX_CHANNELS; i++)
        if (sound->system->channels[i].sound == sound) sound->system->channels[i].sound = NULL;
    free(sound->pcm);
    free(sound);
    return FMOD_OK;
}

FMOD_RESULT FMOD_Channel_SetFrequency(FMOD_CHANNEL *channel, float frequency)
{
    if (channel->sound == NULL) return FMOD_ERR_INVALID_HANDLE;
    channel->frequency = frequency;
    return FMOD_OK;
}

FMOD_RESULT FMOD_Channel_SetPosition(FMOD_CHANNEL *channel, unsigned int position, FMOD_TIMEUNIT postype)
{
    if (channel->sound == NULL) return FMOD_ERR_INVALID_HANDLE;
    if (position >= channel->sound->frames) return FMOD_ERR_INVALID_PARAM;
    channel->position = position;
    return FMOD_OK;
}

FMOD_RESULT FMOD_Channel_GetPosition(FMOD_CHANNEL *channel, unsigned int *position, FMOD_TIMEUNIT postype)
{
    if (channel->sound == NULL) return FMOD_ERR_INVALID_HANDLE;
    *position = (unsigned int) channel->position;
    return FMOD_OK;
}

FMOD_RESULT FMOD_Channel_SetPaused(FMOD_CHANNEL *channel, FMOD_BOOL paused)
{
    if (channel->sound == NULL) return FMOD_ERR_INVALID_HANDLE;
    channel->paused = paused;
    channel->last = now();
    return FMOD_OK;
}

FMOD_RESULT FMOD_Channel_IsPlaying(FMOD_CHANNEL *channel, FMOD_BOOL *isplaying)
{
    *isplaying = (channel->sound != NULL);
    return FMOD_OK;
}

FMOD_RESULT FMOD_Channel_Stop(FMOD_CHANNEL *channel)
{
    channel->sound = NULL;
    return FMOD_OK;
}

FMOD_RESULT FMOD_Channel_AddDSP(FMOD_CHANNEL *channel, FMOD_DSP *dsp, FMOD_DSPCONNECTION **connection)
{
    dsp->channel = channel;
    if (connection != NULL) *connection = NULL;
    return FMOD_OK;
}

FMOD_RESULT FMOD_DSP_SetParameter(FMOD_DSP *dsp, int index, float value)
{
    return FMOD_OK;
}

FMOD_RESULT FMOD_DSP_Remove(FMOD_DSP *dsp)
{
    dsp->channel = NULL;
    return FMOD_OK;
}

FMOD_RESULT FMOD_DSP_Release(FMOD_DSP *dsp)
{
    free(dsp);
    return FMOD_OK;
}
