/*
 * Stand-in for the native PureTD engine library (bgjni) and the GPU games library (vkgames).
 * The trained networks and the native libraries cannot be had, so this one small library exports
 * the JNI functions of PureTdNative and VkGamesNative that the Kotlin code calls, and computes
 * every answer from its input: the real legal after-states of a roll, a plain evaluation from pip
 * counts, checkers off, checkers back and blots open to shots giving the five outcome
 * probabilities, and moves chosen by that evaluation for the cube tree, the played game step and
 * the (CPU-run) GPU step.
 *
 * The 29-int state: [0..23] signed point counts; the positive side is the side that just moved
 * (it moves toward index 0, pips i + 1), the negative side is the side to move (toward 23, pips
 * 24 - i); [24] the positive side's bar, [25] the negative side's bar; [26] the positive side's
 * checkers off, [27] the negative side's; [28] the id (0/1) of the side to move. A move mirrors
 * the board, so its after-state again has the mover positive and the next side to move negative.
 * Probabilities are [win, win gammon, win backgammon, lose gammon, lose backgammon], cumulative,
 * from the positive side's view. A weight row holds 10 floats: five for side 0, five for side 1.
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <stdio.h>
#include <time.h>
#include <sys/resource.h>

#define N 29

typedef struct { volatile int stop; int threads; } Engine;
typedef struct { int threads; int maxRows; int fma; } Gpu;

static char tile[64] = "4";

static const int D1[21] = {1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 3, 3, 3, 3, 4, 4, 4, 5, 5, 6};
static const int D2[21] = {1, 2, 3, 4, 5, 6, 2, 3, 4, 5, 6, 3, 4, 5, 6, 4, 5, 6, 5, 6, 6};
static double w21(int j) { return D1[j] == D2[j] ? 1.0 / 36 : 2.0 / 36; }

/* ---- evaluation --------------------------------------------------------------------------- */

static double sigmoid(double x) { return 1.0 / (1.0 + exp(-x)); }

static void pips(const int *s, int *px, int *py) {
    int x = 25 * s[24], y = 25 * s[25];
    for (int i = 0; i < 24; i++) {
        if (s[i] > 0) x += s[i] * (i + 1);
        else if (s[i] < 0) y += -s[i] * (24 - i);
    }
    *px = x; *py = y;
}

/* No contact: bars empty and every positive checker below every negative one. */
static int isRace(const int *s) {
    int hi = -1, lo = 24;
    for (int i = 0; i < 24; i++) {
        if (s[i] > 0 && i > hi) hi = i;
        if (s[i] < 0 && i < lo) lo = i;
    }
    return s[24] == 0 && s[25] == 0 && hi < lo;
}

/* Points the positive side wins when it has just borne off its last checker. */
static int points(const int *s) {
    if (s[27] > 0) return 1;
    if (s[25] > 0) return 3;
    for (int i = 0; i < 6; i++) if (s[i] < 0) return 3;
    return 2;
}

/* Pips the positive side still needs to bring every checker home and bear one off. */
static int savePipsPos(const int *s) {
    int need = s[24] * 19, inHome = 0;
    for (int i = 6; i < 24; i++) if (s[i] > 0) need += s[i] * (i - 5);
    for (int i = 0; i < 6; i++) if (s[i] > 0) inHome = 1;
    return need + (inHome ? 1 : 3);
}

static int savePipsNeg(const int *s) {
    int need = s[25] * 19, inHome = 0;
    for (int i = 0; i < 18; i++) if (s[i] < 0) need += -s[i] * (18 - i);
    for (int i = 18; i < 24; i++) if (s[i] < 0) inHome = 1;
    return need + (inHome ? 1 : 3);
}

/* Checkers back: on the bar or in the other side's home board. */
static int backPos(const int *s) { int n = s[24]; for (int i = 18; i < 24; i++) if (s[i] > 0) n += s[i]; return n; }
static int backNeg(const int *s) { int n = s[25]; for (int i = 0; i < 6; i++) if (s[i] < 0) n += -s[i]; return n; }

/* Rolls of 36 that hit a blot at each distance from one checker, blocks not counted. */
static const int SHOTS[25] = {0, 11, 12, 14, 15, 15, 17, 6, 6, 5, 3, 2, 3, 0, 0, 1, 1, 0, 1, 0, 1, 0, 0, 0, 1};

/* Pips the positive side expects to lose to the shots of the side to move at its blots. */
static double exposure(const int *s) {
    double lost = 0;
    for (int i = 0; i < 24; i++) {
        if (s[i] != 1) continue;
        double miss = s[25] > 0 ? 1.0 - SHOTS[i + 1] / 36.0 : 1.0;
        for (int j = 0; j < i; j++) if (s[j] < 0) miss *= 1.0 - SHOTS[i - j] / 36.0;
        lost += (1.0 - miss) * (24 - i);
    }
    return lost;
}

/* Share of one side's wins that are gammons, and of those that are backgammons. */
static void gammonShares(int race, int winnerPips, int loserSave, int loserOff, int loserBack,
                         int loserOnBar, double *g, double *bg) {
    if (loserOff > 0) { *g = 0; *bg = 0; return; }
    double rg = sigmoid((loserSave - 0.9 * winnerPips) / (0.1 * winnerPips + 4.0));
    if (race) { *g = rg; *bg = loserBack > 0 ? 0.3 * rg : 0.0; return; }
    double cg = 0.12 + 0.06 * loserOnBar + 0.02 * loserBack;
    *g = fmin(0.6, fmax(rg, cg));
    *bg = loserBack > 0 ? 0.2 : 0.02;
}

/* The five probabilities from the positive side's view (the side that just moved). */
static void evaluate(const int *s, float out[5]) {
    if (s[26] >= 15) {
        int p = points(s);
        out[0] = 1; out[1] = p >= 2; out[2] = p >= 3; out[3] = 0; out[4] = 0;
        return;
    }
    if (s[27] >= 15) {
        int t = s[26] > 0 ? 1 : 2;
        if (t == 2) { if (s[24] > 0) t = 3; for (int i = 18; i < 24; i++) if (s[i] > 0) t = 3; }
        out[0] = 0; out[1] = 0; out[2] = 0; out[3] = t >= 2; out[4] = t >= 3;
        return;
    }
    int px, py;
    pips(s, &px, &py);
    int race = isRace(s);
    int bx = backPos(s), by = backNeg(s);
    /* The side to move is about half a roll ahead and may hit; in contact, checkers back cost a
     * little. */
    double lead = (py - 4.0) - px;
    if (!race) lead += 2.0 * (by - bx) - exposure(s);
    double scale = 0.08 * (px + py) / 2.0 + 2.0;
    double w = sigmoid(lead / scale);
    if (w < 0.001) w = 0.001;
    if (w > 0.999) w = 0.999;
    double gx, bgx, gy, bgy;
    gammonShares(race, px, savePipsNeg(s), s[27], by, s[25], &gx, &bgx);
    gammonShares(race, py, savePipsPos(s), s[26], bx, s[24], &gy, &bgy);
    out[0] = (float) w;
    out[1] = (float) (w * gx);
    out[2] = (float) (w * gx * bgx);
    out[3] = (float) ((1 - w) * gy);
    out[4] = (float) ((1 - w) * gy * bgy);
}

static void invert(const float p[5], float q[5]) {
    float a = p[0], b = p[1], c = p[2], d = p[3], e = p[4];
    q[0] = 1 - a; q[1] = d; q[2] = e; q[3] = b; q[4] = c;
}

/* Value of probabilities p of a mover with id `who`: the match weight row, or money equity. */
static double score(const float p[5], const float *w, int who) {
    if (!w) return 2.0 * p[0] - 1.0 + p[1] + p[2] - p[3] - p[4];
    const float *r = w + 5 * (who & 1);
    return r[0] * p[0] + r[1] * p[1] + r[2] * p[2] + r[3] * p[3] + r[4] * p[4];
}

/* ---- legal moves -------------------------------------------------------------------------- */

typedef struct {
    int *st;      /* found after-states, N ints each */
    int *used;    /* dice used by each */
    int *first;   /* the die of the first step */
    int n, cap;
    int *hash;    /* open addressing over st, -1 empty */
    int hcap;
} Moves;

static unsigned hashOf(const int *m) {
    unsigned h = 2166136261u;
    for (int i = 0; i < 28; i++) h = (h ^ (unsigned) m[i]) * 16777619u;
    return h;
}

static void movesFree(Moves *g) { free(g->st); free(g->used); free(g->first); free(g->hash); }

static void rehash(Moves *g) {
    free(g->hash);
    g->hcap = g->hcap ? g->hcap * 2 : 256;
    g->hash = malloc(sizeof(int) * g->hcap);
    for (int i = 0; i < g->hcap; i++) g->hash[i] = -1;
    for (int k = 0; k < g->n; k++) {
        unsigned h = hashOf(g->st + N * k) & (g->hcap - 1);
        while (g->hash[h] >= 0) h = (h + 1) & (g->hcap - 1);
        g->hash[h] = k;
    }
}

static void record(Moves *g, const int *m, int used, int first) {
    if (g->n * 2 >= g->hcap) rehash(g);
    unsigned h = hashOf(m) & (g->hcap - 1);
    while (g->hash[h] >= 0) {
        int k = g->hash[h];
        if (memcmp(g->st + N * k, m, sizeof(int) * 28) == 0) {
            if (used > g->used[k]) { g->used[k] = used; g->first[k] = first; }
            return;
        }
        h = (h + 1) & (g->hcap - 1);
    }
    if (g->n == g->cap) {
        g->cap = g->cap ? g->cap * 2 : 64;
        g->st = realloc(g->st, sizeof(int) * N * g->cap);
        g->used = realloc(g->used, sizeof(int) * g->cap);
        g->first = realloc(g->first, sizeof(int) * g->cap);
    }
    memcpy(g->st + N * g->n, m, sizeof(int) * N);
    g->used[g->n] = used;
    g->first[g->n] = first;
    g->hash[h] = g->n++;
}

/* One step of the positive side from `from` with `die`; 0 when not allowed. */
static int stepTo(const int *m, int from, int die, int *to) {
    if (from == 24) {
        int t = 24 - die;
        if (m[t] <= -2) return 0;
        *to = t; return 1;
    }
    if (m[from] <= 0) return 0;
    int t = from - die;
    if (t >= 0) {
        if (m[t] <= -2) return 0;
        *to = t; return 1;
    }
    if (m[24] > 0) return 0;
    for (int i = 6; i < 24; i++) if (m[i] > 0) return 0;
    if (t < -1) for (int i = from + 1; i < 6; i++) if (m[i] > 0) return 0;
    *to = -1; return 1;
}

static void apply(int *m, int from, int to) {
    m[from]--;
    if (to < 0) { m[26]++; return; }
    if (m[to] == -1) { m[to] = 0; m[25]++; }
    m[to]++;
}

static void search(Moves *g, int *m, const int *dice, int nd, int i, int last, int first) {
    int any = 0;
    if (i < nd && m[26] < 15) {
        int die = dice[i];
        int top = m[24] > 0 ? 24 : 23;
        for (int from = top; from >= 0; from--) {
            if (from == 24 ? m[24] <= 0 : m[from] <= 0) continue;
            if (m[24] > 0 && from != 24) break;
            if (last >= 0 && from > last) continue;   /* doubles: one order of equal dice */
            int to;
            if (!stepTo(m, from, die, &to)) continue;
            int c[N];
            memcpy(c, m, sizeof c);
            apply(c, from, to);
            any = 1;
            search(g, c, dice, nd, i + 1, dice[0] == dice[nd - 1] && nd == 4 ? from : -1,
                   i == 0 ? die : first);
        }
    }
    if (!any) record(g, m, i, first);
}

/* The board seen by the side to move: it becomes the positive side. */
static void mirror(const int *s, int *m) {
    for (int i = 0; i < 24; i++) m[i] = -s[23 - i];
    m[24] = s[25]; m[25] = s[24]; m[26] = s[27]; m[27] = s[26]; m[28] = s[28];
}

/* Legal after-states of the side to move in s for the roll; always at least one. */
static void legal(const int *s, int d1, int d2, Moves *out) {
    Moves g = {0};
    int m[N];
    mirror(s, m);
    if (d1 == d2) {
        int dice[4] = {d1, d1, d1, d1};
        search(&g, m, dice, 4, 0, -1, 0);
    } else {
        int a[2] = {d1, d2}, b[2] = {d2, d1};
        search(&g, m, a, 2, 0, -1, 0);
        search(&g, m, b, 2, 0, -1, 0);
    }
    int most = 0;
    for (int k = 0; k < g.n; k++) if (g.used[k] > most) most = g.used[k];
    int big = d1 > d2 ? d1 : d2, bigOk = 0;
    if (d1 != d2 && most == 1)
        for (int k = 0; k < g.n; k++) if (g.used[k] == 1 && g.first[k] == big) bigOk = 1;
    memset(out, 0, sizeof *out);
    for (int k = 0; k < g.n; k++) {
        if (g.used[k] != most) continue;
        if (bigOk && g.first[k] != big) continue;
        record(out, g.st + N * k, most, g.first[k]);
    }
    movesFree(&g);
}

/* The after-state the side to move picks for a roll, by the evaluation; probabilities in p. */
static void best(const int *s, int d1, int d2, const float *w, int *t, float p[5]) {
    Moves g;
    legal(s, d1, d2, &g);
    double top = -1e9;
    for (int k = 0; k < g.n; k++) {
        float q[5];
        evaluate(g.st + N * k, q);
        double v = score(q, w, s[28]);
        if (v > top) { top = v; memcpy(t, g.st + N * k, sizeof(int) * N); memcpy(p, q, sizeof q); }
    }
    movesFree(&g);
    t[28] = 1 - (s[28] & 1);
}

/* Probabilities of after-state s (side that just moved), looking plies - 1 rolls ahead. */
static int deeper(Engine *e, const int *s, int plies, const float *w, float out[5]) {
    if (plies <= 1 || s[26] >= 15) { evaluate(s, out); return 1; }
    if (e && e->stop) return 0;
    double acc[5] = {0};
    for (int j = 0; j < 21; j++) {
        int t[N]; float p[5], q[5], r[5];
        best(s, D1[j], D2[j], w, t, p);
        if (!deeper(e, t, plies - 1, w, q)) return 0;
        invert(q, r);
        for (int k = 0; k < 5; k++) acc[k] += w21(j) * r[k];
    }
    for (int k = 0; k < 5; k++) out[k] = (float) acc[k];
    return 1;
}

static void raceAndPips(const int *s, float *race, float *pp) {
    int x, y;
    pips(s, &x, &y);
    *race = isRace(s) ? 1.0f : 0.0f;
    *pp = (x + y) / 2.0f;
}

static long pow21(int k) { long r = 1; while (k-- > 0) r *= 21; return r; }

/* Fills the roll tree below state s (side to move on roll) at `level`, node `idx`. */
static int tree(Engine *e, const int *s, int level, int levels, long idx, const long *off,
                long leafStart, const float *w, float *out) {
    if (e && e->stop) return 0;
    for (int j = 0; j < 21; j++) {
        long c = idx * 21 + j;
        int t[N]; float p[5];
        best(s, D1[j], D2[j], w, t, p);
        if (t[26] >= 15) { out[off[level] + c] = (float) points(t); continue; }
        out[off[level] + c] = 0;
        if (level == levels) {
            float *leaf = out + leafStart + 7 * c;
            invert(p, leaf);
            raceAndPips(t, leaf + 5, leaf + 6);
        } else if (!tree(e, t, level + 1, levels, c, off, leafStart, w, out)) return 0;
    }
    return 1;
}

/* Plays the best move for the roll into s; points won, or 0 with the mover's view in out. */
static int play(const int *s, int d1, int d2, const float *w, int *t, float out[7]) {
    float p[5];
    best(s, d1, d2, w, t, p);
    if (t[26] >= 15) { for (int k = 0; k < 7; k++) out[k] = 0; return points(t); }
    memcpy(out, p, sizeof p);
    raceAndPips(t, out + 5, out + 6);
    return 0;
}

/* ---- JNI: PureTdNative -------------------------------------------------------------------- */

#define PTD(name) Java_com_pellevan_backgammonplyground_engine_PureTdNative_##name
#define VK(name) Java_com_pellevan_backgammonplyground_engine_VkGamesNative_##name

static float *weightsOf(JNIEnv *env, jfloatArray a, float *buf) {
    if (!a || (*env)->GetArrayLength(env, a) < 10) return NULL;
    (*env)->GetFloatArrayRegion(env, a, 0, 10, buf);
    return buf;
}

JNIEXPORT jlong JNICALL PTD(nativeOpen)(JNIEnv *env, jclass c, jstring cubeless, jstring cubeful,
                                          jstring bearoff, jint threads) {
    Engine *e = calloc(1, sizeof(Engine));
    e->threads = threads;
    return (jlong) (intptr_t) e;
}

JNIEXPORT jlong JNICALL PTD(nativeShare)(JNIEnv *env, jclass c, jlong h, jint threads) {
    if (!h) return 0;
    Engine *e = calloc(1, sizeof(Engine));
    e->threads = threads;
    return (jlong) (intptr_t) e;
}

JNIEXPORT void JNICALL PTD(nativeClose)(JNIEnv *env, jclass c, jlong h) {
    free((Engine *) (intptr_t) h);
}

JNIEXPORT jint JNICALL PTD(nativeSetThreadNice)(JNIEnv *env, jclass c, jint nice) {
    /* On Linux the nice value of PRIO_PROCESS 0 is the calling thread's. */
    return setpriority(PRIO_PROCESS, 0, nice) == 0 ? 0 : -1;
}

JNIEXPORT void JNICALL PTD(nativeSetThreads)(JNIEnv *env, jclass c, jlong h, jint threads) {
    if (h) ((Engine *) (intptr_t) h)->threads = threads;
}

JNIEXPORT void JNICALL PTD(nativeSetStop)(JNIEnv *env, jclass c, jlong h, jboolean stop) {
    if (h) ((Engine *) (intptr_t) h)->stop = stop ? 1 : 0;
}

JNIEXPORT jfloatArray JNICALL PTD(nativePostProbs)(JNIEnv *env, jclass c, jlong h, jintArray states,
                                                   jint plies, jfloatArray weights) {
    Engine *e = (Engine *) (intptr_t) h;
    int len = (*env)->GetArrayLength(env, states), n = len / N;
    int *st = malloc(sizeof(int) * (len ? len : 1));
    float *out = malloc(sizeof(float) * 5 * (n ? n : 1)), wb[10];
    (*env)->GetIntArrayRegion(env, states, 0, len, st);
    const float *w = weightsOf(env, weights, wb);
    int ok = 1;
    for (int i = 0; i < n && ok; i++) ok = deeper(e, st + N * i, plies, w, out + 5 * i);
    jfloatArray r = NULL;
    if (ok) {
        r = (*env)->NewFloatArray(env, 5 * n);
        (*env)->SetFloatArrayRegion(env, r, 0, 5 * n, out);
    }
    free(st); free(out);
    return r;
}

JNIEXPORT jintArray JNICALL PTD(nativeLegalStates)(JNIEnv *env, jclass c, jintArray state,
                                                   jint d1, jint d2) {
    int s[N];
    if ((*env)->GetArrayLength(env, state) < N || d1 < 1 || d1 > 6 || d2 < 1 || d2 > 6) return NULL;
    (*env)->GetIntArrayRegion(env, state, 0, N, s);
    Moves g;
    legal(s, d1, d2, &g);
    jintArray r = (*env)->NewIntArray(env, N * g.n);
    (*env)->SetIntArrayRegion(env, r, 0, N * g.n, g.st);
    movesFree(&g);
    return r;
}

JNIEXPORT jfloatArray JNICALL PTD(nativeCubeTree)(JNIEnv *env, jclass c, jlong h, jintArray state,
                                                  jint levels, jfloatArray weights) {
    Engine *e = (Engine *) (intptr_t) h;
    int s[N];
    float wb[10];
    if (levels < 1 || levels > 4 || (*env)->GetArrayLength(env, state) < N) return NULL;
    (*env)->GetIntArrayRegion(env, state, 0, N, s);
    const float *w = weightsOf(env, weights, wb);
    long off[6] = {0, 0};
    for (int k = 2; k <= levels + 1; k++) off[k] = off[k - 1] + pow21(k - 1);
    long leafStart = off[levels + 1], size = leafStart + 7 * pow21(levels);
    float *out = calloc(size, sizeof(float));
    jfloatArray r = NULL;
    if (tree(e, s, 1, levels, 0, off, leafStart, w, out)) {
        r = (*env)->NewFloatArray(env, (jsize) size);
        (*env)->SetFloatArrayRegion(env, r, 0, (jsize) size, out);
    }
    free(out);
    return r;
}

JNIEXPORT jint JNICALL PTD(nativePlay)(JNIEnv *env, jclass c, jlong h, jintArray io, jint d1, jint d2,
                                       jfloatArray weights, jfloatArray out) {
    int s[N], t[N];
    float o[7], wb[10];
    if ((*env)->GetArrayLength(env, io) < N || (*env)->GetArrayLength(env, out) < 7 ||
        d1 < 1 || d1 > 6 || d2 < 1 || d2 > 6) return -1;
    (*env)->GetIntArrayRegion(env, io, 0, N, s);
    int pts = play(s, d1, d2, weightsOf(env, weights, wb), t, o);
    (*env)->SetIntArrayRegion(env, io, 0, N, t);
    (*env)->SetFloatArrayRegion(env, out, 0, 7, o);
    return pts;
}

/* ---- JNI: VkGamesNative (the GPU step, run here on the CPU) -------------------------------- */

JNIEXPORT void JNICALL VK(nativeSetTile)(JNIEnv *env, jclass c, jstring t) {
    const char *v = (*env)->GetStringUTFChars(env, t, NULL);
    snprintf(tile, sizeof tile, "%s", v);
    (*env)->ReleaseStringUTFChars(env, t, v);
}

JNIEXPORT jlong JNICALL VK(nativeOpen)(JNIEnv *env, jclass c, jstring net, jstring bearoff, jint threads,
                                       jint maxRows, jint device, jboolean fma, jboolean cpu) {
    Gpu *g = calloc(1, sizeof(Gpu));
    g->threads = threads; g->maxRows = maxRows; g->fma = fma;
    return (jlong) (intptr_t) g;
}

JNIEXPORT jstring JNICALL VK(nativeDevice)(JNIEnv *env, jclass c, jlong h) {
    char b[128];
    snprintf(b, sizeof b, "CPU stand-in (tile %s, %d rows)", tile, h ? ((Gpu *) (intptr_t) h)->maxRows : 0);
    return (*env)->NewStringUTF(env, b);
}

JNIEXPORT void JNICALL VK(nativeClose)(JNIEnv *env, jclass c, jlong h) {
    free((Gpu *) (intptr_t) h);
}

/* One turn of game i: the 21 rolls' best moves, then the move for its own dice (205 floats). */
static void stepOne(const int *s, const float *w, int d1, int d2, float *o) {
    for (int j = 0; j < 21; j++) {
        int t[N]; float p[5];
        best(s, D1[j], D2[j], w, t, p);
        float *q = o + 21 + 7 * j;
        if (t[26] >= 15) { o[j] = (float) points(t); for (int k = 0; k < 7; k++) q[k] = 0; continue; }
        o[j] = 0;
        invert(p, q);
        raceAndPips(t, q + 5, q + 6);
    }
    int t[N];
    o[168] = (float) play(s, d1, d2, w, t, o + 169);
    for (int k = 0; k < N; k++) o[176 + k] = (float) t[k];
}

JNIEXPORT jfloatArray JNICALL VK(nativeStep)(JNIEnv *env, jclass c, jlong h, jintArray states,
                                             jfloatArray weights, jintArray dice, jint n) {
    if (!h || n <= 0 || (*env)->GetArrayLength(env, states) < N * n ||
        (*env)->GetArrayLength(env, weights) < 10 * n || (*env)->GetArrayLength(env, dice) < 2 * n)
        return NULL;
    int *st = malloc(sizeof(int) * N * n), *dc = malloc(sizeof(int) * 2 * n);
    float *wt = malloc(sizeof(float) * 10 * n), *out = malloc(sizeof(float) * 205 * n);
    (*env)->GetIntArrayRegion(env, states, 0, N * n, st);
    (*env)->GetFloatArrayRegion(env, weights, 0, 10 * n, wt);
    (*env)->GetIntArrayRegion(env, dice, 0, 2 * n, dc);
    int ok = 1;
    for (int i = 0; i < n; i++) {
        int a = dc[2 * i], b = dc[2 * i + 1];
        if (a < 1 || a > 6 || b < 1 || b > 6) { ok = 0; break; }
        stepOne(st + N * i, wt + 10 * i, a, b, out + 205 * i);
    }
    jfloatArray r = NULL;
    if (ok) {
        r = (*env)->NewFloatArray(env, 205 * n);
        (*env)->SetFloatArrayRegion(env, r, 0, 205 * n, out);
    }
    free(st); free(dc); free(wt); free(out);
    return r;
}

JNIEXPORT jstring JNICALL VK(nativeSelfTest)(JNIEnv *env, jclass c, jstring net, jstring bearoff,
                                             jint device) {
    /* One step of 36 games from the opening position, one per roll, checked for legal boards. */
    int s[N] = {0};
    s[0] = -2; s[11] = -5; s[16] = -3; s[18] = -5;
    s[23] = 2; s[12] = 5; s[7] = 3; s[5] = 5;
    float w[10] = {2, 1, 1, -1, -1, 2, 1, 1, -1, -1}, *o = malloc(sizeof(float) * 205);
    struct timespec t0, t1;
    clock_gettime(CLOCK_MONOTONIC, &t0);
    int bad = 0;
    for (int r = 0; r < 36; r++) {
        stepOne(s, w, r / 6 + 1, r % 6 + 1, o);
        int sum = 0;
        for (int k = 0; k < 24; k++) sum += (int) o[176 + k];
        if (sum != 0 || (int) o[204] != 1) bad++;
    }
    clock_gettime(CLOCK_MONOTONIC, &t1);
    free(o);
    char b[256];
    /* The best setting is "<fma 0|1> <tile>"; the CPU stand-in has no FMA path. */
    snprintf(b, sizeof b, "CPU stand-in of the GPU games: 36 steps in %.1f ms, %d bad\nBEST %s%s\n",
             (t1.tv_sec - t0.tv_sec) * 1e3 + (t1.tv_nsec - t0.tv_nsec) / 1e6, bad,
             bad ? "none (stand-in failed)" : "0 ", bad ? "" : tile);
    return (*env)->NewStringUTF(env, b);
}
