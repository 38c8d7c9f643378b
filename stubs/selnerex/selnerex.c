/*
 * Stand-in for the map engine, the native library "selnerex" that com.selnerex calls (a renderer
 * that can't be had here). It draws nothing: it keeps the state that the Java side reads back (the
 * view's center, zoom and viewport, the content that was added, the offline maps) and calls back
 * what the Java side waits for (mapDidMove, frame captures, download ends). Internal coordinates
 * are spherical Mercator in metres. Downloads from https://cdn.maps.example/PATH read
 * $SELNEREX_CDN/PATH, the folder that stands for the map server (stubs/cdn).
 */
#include <jni.h>
#include <json.h>
#include <math.h>
#include <pthread.h>
#include <signal.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

#define EARTH_RADIUS 6378137.0
#define WORLD_SIZE (2 * M_PI * EARTH_RADIUS)
#define TILE_SIZE 256.0
#define CDN_PREFIX "https://cdn.maps.example/"

static JavaVM *vm;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static jlong nextID = 1;

JNIEXPORT jint JNI_OnLoad(JavaVM *javaVM, void *reserved) {
    vm = javaVM;
    return JNI_VERSION_1_6;
}

/* ---------- helpers ---------- */

static char *copyString(JNIEnv *env, jstring s) {
    if (s == NULL) return NULL;
    const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
    char *rv = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
    return rv;
}

static jlong newID(void) {
    pthread_mutex_lock(&lock);
    jlong id = nextID++;
    pthread_mutex_unlock(&lock);
    return id;
}

static jfieldID field(JNIEnv *env, jobject obj, const char *name, const char *sig) {
    jclass cls = (*env)->GetObjectClass(env, obj);
    jfieldID id = (*env)->GetFieldID(env, cls, name, sig);
    (*env)->DeleteLocalRef(env, cls);
    return id;
}

static jmethodID method(JNIEnv *env, jobject obj, const char *name, const char *sig) {
    jclass cls = (*env)->GetObjectClass(env, obj);
    jmethodID id = (*env)->GetMethodID(env, cls, name, sig);
    (*env)->DeleteLocalRef(env, cls);
    return id;
}

static void getPoint(JNIEnv *env, jobject point, double *x, double *y) {
    *x = (*env)->GetDoubleField(env, point, field(env, point, "x", "D"));
    *y = (*env)->GetDoubleField(env, point, field(env, point, "y", "D"));
}

static void setPoint(JNIEnv *env, jobject point, double x, double y) {
    (*env)->SetDoubleField(env, point, field(env, point, "x", "D"), x);
    (*env)->SetDoubleField(env, point, field(env, point, "y", "D"), y);
}

static void geoToInternal(double lon, double lat, double *x, double *y) {
    *x = EARTH_RADIUS * lon * M_PI / 180.0;
    *y = EARTH_RADIUS * log(tan(M_PI / 4 + lat * M_PI / 360.0));
}

static void internalToGeo(double x, double y, double *lon, double *lat) {
    *lon = x / EARTH_RADIUS * 180.0 / M_PI;
    *lat = (2 * atan(exp(y / EARTH_RADIUS)) - M_PI / 2) * 180.0 / M_PI;
}

/* The bytes of an asset, read through the AssetManager's Java API; NULL when it can't be read. */
static jbyteArray readAsset(JNIEnv *env, jobject assets, jstring path) {
    jobject stream = (*env)->CallObjectMethod(env, assets,
            method(env, assets, "open", "(Ljava/lang/String;)Ljava/io/InputStream;"), path);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return NULL;
    }
    jbyteArray bytes = (*env)->CallObjectMethod(env, stream, method(env, stream, "readAllBytes", "()[B"));
    (*env)->CallVoidMethod(env, stream, method(env, stream, "close", "()V"));
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return NULL;
    }
    return bytes;
}

/* Where $SELNEREX_CDN keeps what the map server serves under url; NULL for another server. */
static char *cdnPath(const char *url) {
    const char *root = getenv("SELNEREX_CDN");
    if (root == NULL || strncmp(url, CDN_PREFIX, strlen(CDN_PREFIX)) != 0) return NULL;
    char *rv = malloc(strlen(root) + strlen(url) + 2);
    sprintf(rv, "%s/%s", root, url + strlen(CDN_PREFIX));
    return rv;
}

/* ---------- map view state ---------- */

typedef struct Entry {
    struct Entry *next;
    jobject ref; /* the Java object while it is on the map */
    int count;   /* image groups: how many images the engine read */
    double *pos; /* image groups: their positions */
} Entry;

typedef struct Source {
    jweak ref;
    char *cachePath, *attribution, *lastURL;
    jlong refreshInterval;
    int validZoomMask, tileSize;
} Source;

typedef struct Map {
    jobject view;
    double cx, cy, zoom;
    int width, height;
    double scale;
    char **langs;
    int langCount;
    jbyteArray style;
    int styleLength;
    int scaleHintVisible, scaleHintAlignment, scaleHintUnits, attributionPosition;
    double scaleHintX, scaleHintY, scaleHintWidth;
    Source *source;
    Entry *images, *groups, *objects, *captures;
} Map;

/* Before the render thread has made its handle, the Java side may already ask: it reads no map. */
static Map noMap = {.zoom = NAN, .cx = NAN, .cy = NAN, .scale = 1};
#define MAP ((Map *)(intptr_t)(data ? data : (jlong)(intptr_t)&noMap))

static void mapDidMove(JNIEnv *env, Map *map) {
    (*env)->CallVoidMethod(env, map->view, method(env, map->view, "mapDidMove", "()V"));
}

/* Display points per internal metre follow the zoom: the world is 256 * 2^zoom points wide. */
static double metresPerPoint(Map *map) {
    return WORLD_SIZE / (TILE_SIZE * pow(2, map->zoom));
}

static void displayToInternal(Map *map, double dx, double dy, double *x, double *y) {
    double mpp = metresPerPoint(map);
    *x = map->cx + (dx - map->width / map->scale / 2) * mpp;
    *y = map->cy - (dy - map->height / map->scale / 2) * mpp;
}

/* Zooms by diff levels keeping the internal point under the display point where it is. */
static void zoomAbout(JNIEnv *env, Map *map, double diff, jobject screenPos) {
    double px = map->cx, py = map->cy;
    if (screenPos != NULL) {
        double dx, dy;
        getPoint(env, screenPos, &dx, &dy);
        displayToInternal(map, dx, dy, &px, &py);
    }
    double factor = pow(2, -diff);
    map->zoom += diff;
    map->cx = px + (map->cx - px) * factor;
    map->cy = py + (map->cy - py) * factor;
}

static void listRemove(JNIEnv *env, Entry **list, jobject obj) {
    for (Entry **e = list; *e != NULL; e = &(*e)->next) {
        if ((*env)->IsSameObject(env, (*e)->ref, obj)) {
            Entry *gone = *e;
            *e = gone->next;
            (*env)->DeleteGlobalRef(env, gone->ref);
            free(gone->pos);
            free(gone);
            return;
        }
    }
}

static Entry *listAdd(JNIEnv *env, Entry **list, jobject obj) {
    Entry *e = calloc(1, sizeof(Entry));
    e->ref = (*env)->NewGlobalRef(env, obj);
    e->next = *list;
    *list = e;
    return e;
}

JNIEXPORT jlong JNICALL Java_com_selnerex_SelneRex_init(JNIEnv *env, jobject thiz) {
    Map *map = calloc(1, sizeof(Map));
    map->view = (*env)->NewGlobalRef(env, thiz);
    map->zoom = 2;
    map->scale = 1;
    map->scaleHintVisible = 1;
    return (jlong)(intptr_t)map;
}

static void clearImage(JNIEnv *env, jobject image) {
    jint *pixels = (jint *)(intptr_t)(*env)->GetLongField(env, image, field(env, image, "imageData", "J"));
    free(pixels);
    (*env)->SetLongField(env, image, field(env, image, "data", "J"), 0);
    (*env)->SetLongField(env, image, field(env, image, "imageData", "J"), 0);
}

static void clearObject(JNIEnv *env, jobject obj) {
    (*env)->SetLongField(env, obj, field(env, obj, "batchesID", "J"), 0);
    (*env)->SetLongField(env, obj, field(env, obj, "labelsID", "J"), 0);
}

/* Everything on the map leaves it with the handle; the Java side adds it again to the next one. */
JNIEXPORT jlong JNICALL Java_com_selnerex_SelneRex_destroy(JNIEnv *env, jobject thiz, jlong data) {
    Map *map = MAP;
    while (map->images) {
        clearImage(env, map->images->ref);
        listRemove(env, &map->images, map->images->ref);
    }
    while (map->groups) {
        (*env)->SetLongField(env, map->groups->ref, field(env, map->groups->ref, "data", "J"), 0);
        listRemove(env, &map->groups, map->groups->ref);
    }
    while (map->objects) {
        clearObject(env, map->objects->ref);
        listRemove(env, &map->objects, map->objects->ref);
    }
    for (int i = 0; i < map->langCount; i++) free(map->langs[i]);
    free(map->langs);
    if (map->style) (*env)->DeleteGlobalRef(env, map->style);
    while (map->captures) listRemove(env, &map->captures, map->captures->ref);
    (*env)->DeleteGlobalRef(env, map->view);
    free(map);
    return 0;
}

JNIEXPORT void JNICALL Java_com_selnerex_SelneRex_resize(JNIEnv *env, jobject thiz, jlong data, jobject surface,
        jint width, jint height, jdouble scale) {
    MAP->width = width;
    MAP->height = height;
    MAP->scale = scale > 0 ? scale : 1;
}

/* A frame: answers each pending capture, oldest first, with the plain background, asks the raster
 * source for the tile under the center. */
JNIEXPORT jboolean JNICALL Java_com_selnerex_SelneRex_draw(JNIEnv *env, jobject thiz, jlong data, jdouble timeSec) {
    Map *map = MAP;
    while (map->captures != NULL) {
        jobject callback = map->captures->ref;
        int count = map->width * map->height;
        jint *pixels = malloc(sizeof(jint) * (count > 0 ? count : 1));
        for (int i = 0; i < count; i++) pixels[i] = (jint)0xFFF2EFE9;
        jintArray array = (*env)->NewIntArray(env, count);
        (*env)->SetIntArrayRegion(env, array, 0, count, pixels);
        free(pixels);
        (*env)->CallVoidMethod(env, callback, method(env, callback, "screenCaptured", "([III)V"),
                array, map->width, map->height);
        (*env)->DeleteLocalRef(env, array);
        listRemove(env, &map->captures, callback);
    }
    jobject source = map->source ? (*env)->NewLocalRef(env, map->source->ref) : NULL;
    if (source != NULL) {
        int zoom = (int)floor(map->zoom);
        if (zoom < 0) zoom = 0;
        double tiles = pow(2, zoom);
        int x = (int)floor((map->cx + WORLD_SIZE / 2) / WORLD_SIZE * tiles);
        int y = (int)floor((WORLD_SIZE / 2 - map->cy) / WORLD_SIZE * tiles);
        jstring url = (*env)->CallObjectMethod(env, source,
                method(env, source, "urlForTilePos", "(III)Ljava/lang/String;"), x, y, zoom);
        free(map->source->lastURL);
        map->source->lastURL = copyString(env, url);
        (*env)->DeleteLocalRef(env, url);
        (*env)->DeleteLocalRef(env, source);
    }
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_selnerex_SelneRex_invokeMainQueue(JNIEnv *env, jobject thiz, jlong data) {
}

/* ---------- offline maps (GLMapManager) ---------- */

typedef struct OfflineMap {
    struct OfflineMap *next;
    jlong id;
    char *path;
} OfflineMap;

static OfflineMap *offlineMaps;
static jlongArray knownMapIDs;
static char *apiKey;
static int allowTileDownload;

static void removeOfflineMap(jlong id) {
    for (OfflineMap **m = &offlineMaps; *m != NULL; m = &(*m)->next) {
        if ((*m)->id == id) {
            OfflineMap *gone = *m;
            *m = gone->next;
            free(gone->path);
            free(gone);
            return;
        }
    }
}

static void addOfflineMap(jlong id, char *path) {
    pthread_mutex_lock(&lock);
    removeOfflineMap(id);
    OfflineMap *m = calloc(1, sizeof(OfflineMap));
    m->id = id;
    m->path = path;
    m->next = offlineMaps;
    offlineMaps = m;
    pthread_mutex_unlock(&lock);
}

/* 2 (loaded) once an offline map is there or tiles may be downloaded, else 0 (no data). */
JNIEXPORT jint JNICALL Java_com_selnerex_SelneRex_tileStateAtPosition(JNIEnv *env, jobject thiz, jlong data, jobject position) {
    pthread_mutex_lock(&lock);
    jint rv = (offlineMaps != NULL || allowTileDownload) ? 2 : 0;
    pthread_mutex_unlock(&lock);
    return rv;
}

static void progress(JNIEnv *env, jobject callback, double value) {
    if (callback != NULL)
        (*env)->CallVoidMethod(env, callback, method(env, callback, "progress", "(D)V"), value);
}

JNIEXPORT jboolean JNICALL Java_com_selnerex_GLMapManager_UpdateCaches(JNIEnv *env, jclass cls, jobject assets,
        jstring cachePath, jobject callback) {
    char *path = copyString(env, cachePath);
    for (char *p = path + 1; *p; p++) {
        if (*p == '/') {
            *p = 0;
            mkdir(path, 0755);
            *p = '/';
        }
    }
    mkdir(path, 0755);
    struct stat st;
    jboolean rv = stat(path, &st) == 0 && S_ISDIR(st.st_mode);
    free(path);
    progress(env, callback, 1.0);
    return rv;
}

JNIEXPORT void JNICALL Java_com_selnerex_GLMapManager_AddMap(JNIEnv *env, jclass cls, jlong mapID, jstring path) {
    addOfflineMap(mapID, copyString(env, path));
}

JNIEXPORT void JNICALL Java_com_selnerex_GLMapManager_SetMapIDs(JNIEnv *env, jclass cls, jlongArray mapIDs) {
    pthread_mutex_lock(&lock);
    if (knownMapIDs) (*env)->DeleteGlobalRef(env, knownMapIDs);
    knownMapIDs = mapIDs ? (*env)->NewGlobalRef(env, mapIDs) : NULL;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_selnerex_GLMapManager__1RemoveMap(JNIEnv *env, jclass cls, jlong mapID) {
    pthread_mutex_lock(&lock);
    removeOfflineMap(mapID);
    pthread_mutex_unlock(&lock);
}

/* A map shipped as an asset; it is kept under a negative ID, apart from the server's maps. */
JNIEXPORT jboolean JNICALL Java_com_selnerex_GLMapManager_AddCustomMap(JNIEnv *env, jclass cls, jobject assets,
        jstring path, jobject callback) {
    jbyteArray bytes = readAsset(env, assets, path);
    if (bytes == NULL) return JNI_FALSE;
    (*env)->DeleteLocalRef(env, bytes);
    addOfflineMap(-newID(), copyString(env, path));
    progress(env, callback, 1.0);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_selnerex_GLMapManager_SetApiKey(JNIEnv *env, jclass cls, jstring key) {
    free(apiKey);
    apiKey = copyString(env, key);
}

JNIEXPORT void JNICALL Java_com_selnerex_GLMapManager_SetAllowedTileDownload(JNIEnv *env, jclass cls, jboolean allow) {
    allowTileDownload = allow;
}

/* Great-circle distance in metres from a point (internal coordinates) to a map's location. */
static double distanceToMap(JNIEnv *env, jobject info, jobject point) {
    double x, y, lon1, lat1;
    getPoint(env, point, &x, &y);
    internalToGeo(x, y, &lon1, &lat1);
    double lat2 = (*env)->GetDoubleField(env, info, field(env, info, "lat", "D"));
    double lon2 = (*env)->GetDoubleField(env, info, field(env, info, "lon", "D"));
    double dLat = (lat2 - lat1) * M_PI / 180, dLon = (lon2 - lon1) * M_PI / 180;
    double a = sin(dLat / 2) * sin(dLat / 2) +
            cos(lat1 * M_PI / 180) * cos(lat2 * M_PI / 180) * sin(dLon / 2) * sin(dLon / 2);
    return 2 * EARTH_RADIUS * atan2(sqrt(a), sqrt(1 - a));
}

JNIEXPORT jdouble JNICALL Java_com_selnerex_GLMapManager_DistanceToMap(JNIEnv *env, jclass cls, jobject map, jobject point) {
    return distanceToMap(env, map, point);
}

JNIEXPORT jobject JNICALL Java_com_selnerex_GLMapManager_FindNearestMap(JNIEnv *env, jclass cls, jobjectArray maps, jobject point) {
    jobject nearest = NULL;
    double best = INFINITY;
    for (int i = 0; i < (*env)->GetArrayLength(env, maps); i++) {
        jobject map = (*env)->GetObjectArrayElement(env, maps, i);
        double d = distanceToMap(env, map, point);
        if (d < best) {
            best = d;
            nearest = map;
        }
    }
    return nearest;
}

/* Nearest first. */
JNIEXPORT void JNICALL Java_com_selnerex_GLMapManager_SortMaps(JNIEnv *env, jclass cls, jobjectArray maps, jobject point) {
    int n = (*env)->GetArrayLength(env, maps);
    double *d = malloc(sizeof(double) * (n > 0 ? n : 1));
    for (int i = 0; i < n; i++) {
        jobject map = (*env)->GetObjectArrayElement(env, maps, i);
        d[i] = distanceToMap(env, map, point);
        (*env)->DeleteLocalRef(env, map);
    }
    for (int i = 1; i < n; i++) {
        for (int j = i; j > 0 && d[j] < d[j - 1]; j--) {
            double t = d[j]; d[j] = d[j - 1]; d[j - 1] = t;
            jobject a = (*env)->GetObjectArrayElement(env, maps, j);
            jobject b = (*env)->GetObjectArrayElement(env, maps, j - 1);
            (*env)->SetObjectArrayElement(env, maps, j, b);
            (*env)->SetObjectArrayElement(env, maps, j - 1, a);
            (*env)->DeleteLocalRef(env, a);
            (*env)->DeleteLocalRef(env, b);
        }
    }
    free(d);
}

/* ---------- view state and conversions ---------- */

JNIEXPORT void JNICALL Java_com_selnerex_SelneRex__1setLanguages(JNIEnv *env, jobject thiz, jlong data, jobjectArray langs) {
    Map *map = MAP;
    for (int i = 0; i < map->langCount; i++) free(map->langs[i]);
    free(map->langs);
    map->langs = NULL;
    map->langCount = langs ? (*env)->GetArrayLength(env, langs) : 0;
    if (map->langCount > 0) map->langs = calloc(map->langCount, sizeof(char *));
    for (int i = 0; i < map->langCount; i++)
        map->langs[i] = copyString(env, (*env)->GetObjectArrayElement(env, langs, i));
}

JNIEXPORT void JNICALL Java_com_selnerex_SelneRex__1loadStyle(JNIEnv *env, jobject thiz, jlong data, jobject assets, jstring path) {
    jbyteArray bytes = readAsset(env, assets, path);
    if (bytes == NULL) return;
    if (MAP->style) (*env)->DeleteGlobalRef(env, MAP->style);
    MAP->style = (*env)->NewGlobalRef(env, bytes);
    MAP->styleLength = (*env)->GetArrayLength(env, bytes);
}

JNIEXPORT void JNICALL Java_com_selnerex_SelneRex__1getMapCenter(JNIEnv *env, jobject thiz, jlong data, jobject val) {
    setPoint(env, val, MAP->cx, MAP->cy);
}

JNIEXPORT void JNICALL Java_com_selnerex_SelneRex__1setMapCenter(JNIEnv *env, jobject thiz, jlong data, jobject pos, jboolean animated) {
    getPoint(env, pos, &MAP->cx, &MAP->cy);
    mapDidMove(env, MAP);
}

JNIEXPORT jdouble JNICALL Java_com_selnerex_SelneRex__1getMapZoom(JNIEnv *env, jobject thiz, jlong data) {
    return MAP->zoom;
}

JNIEXPORT void JNICALL Java_com_selnerex_SelneRex__1setMapZoom(JNIEnv *env, jobject thiz, jlong data, jdouble zoom, jboolean animated) {
    MAP->zoom = zoom;
    mapDidMove(env, MAP);
}

JNIEXPORT void JNICALL Java_com_selnerex_SelneRex__1changeMapZoom(JNIEnv *env, jobject thiz, jlong data, jdouble diff,
        jobject screenPos, jboolean animated) {
    zoomAbout(env, MAP, diff, screenPos);
    mapDidMove(env, MAP);
}

JNIEXPORT void JNICALL Java_com_selnerex_SelneRex__1scaleMap(JNIEnv *env, jobject thiz, jlong data, jdouble scale,
        jobject screenPos, jboolean animated) {
    zoomAbout(env, MAP, log2(scale), screenPos);
    mapDidMove(env, MAP);
}

/* Without animation the whole deceleration lands at once: the center moves by the velocity. */
JNIEXPORT void JNICALL Java_com_selnerex_SelneRex__1startDecelerate(JNIEnv *env, jobject thiz, jlong data, jobject delta) {
    double dx, dy;
    getPoint(env, delta, &dx, &dy);
    MAP->cx += dx;
    MAP->cy += dy;
    mapDidMove(env, MAP);
}

JNIEXPORT void JNICALL Java_com_selnerex_SelneRex__1convertDisplayDeltaToInternal(JNIEnv *env, jobject thiz, jlong data, jobject val) {
    double dx, dy, mpp = metresPerPoint(MAP);
    getPoint(env, val, &dx, &dy);
    setPoint(env, val, dx * mpp, -dy * mpp);
}

JNIEXPORT void JNICALL Java_com_selnerex_SelneRex__1convertDisplayToInternal(JNIEnv *env, jobject thiz, jlong data, jobject val) {
    double dx, dy, x, y;
    getPoint(env, val, &dx, &dy);
    displayToInternal(MAP, dx, dy, &x, &y);
    setPoint(env, val, x, y);
}

JNIEXPORT void JNICALL Java_com_selnerex_SelneRex__1convertInternalToDisplay(JNIEnv *env, jobject thiz, jlong data, jobject val) {
    double x, y, mpp = metresPerPoint(MAP);
    getPoint(env, val, &x, &y);
    setPoint(env, val, (x - MAP->cx) / mpp + MAP->width / MAP->scale / 2, (MAP->cy - y) / mpp + MAP->height / MAP->scale / 2);
}

JNIEXPORT jobject JNICALL Java_com_selnerex_SelneRex_convertGeoToInternal(JNIEnv *env, jclass cls, jobject val) {
    double lon, lat, x, y;
    getPoint(env, val, &lon, &lat);
    geoToInternal(lon, lat, &x, &y);
    setPoint(env, val, x, y);
    return val;
}

JNIEXPORT jobject JNICALL Java_com_selnerex_SelneRex_convertInternalToGeo(JNIEnv *env, jclass cls, jobject val) {
    double lon, lat, x, y;
    getPoint(env, val, &x, &y);
    internalToGeo(x, y, &lon, &lat);
    setPoint(env, val, lon, lat);
    return val;
}

JNIEXPORT void JNICALL Java_com_selnerex_SelneRex__1setScaleHintVisible(JNIEnv *env, jobject thiz, jlong data, jboolean visible) {
    MAP->scaleHintVisible = visible;
}

JNIEXPORT void JNICALL Java_com_selnerex_SelneRex__1setScaleHintStyle(JNIEnv *env, jobject thiz, jlong data, jint alignment,
        jint units, jobject offset, jdouble width) {
    MAP->scaleHintAlignment = alignment;
    MAP->scaleHintUnits = units;
    if (offset != NULL) getPoint(env, offset, &MAP->scaleHintX, &MAP->scaleHintY);
    MAP->scaleHintWidth = width;
}

JNIEXPORT void JNICALL Java_com_selnerex_SelneRex__1setAttributionPosition(JNIEnv *env, jobject thiz, jlong data, jint position) {
    MAP->attributionPosition = position;
}

JNIEXPORT void JNICALL Java_com_selnerex_SelneRex__1captureFrameWhenFinish(JNIEnv *env, jobject thiz, jlong data, jobject callback) {
    Entry **end = &MAP->captures;
    while (*end != NULL) end = &(*end)->next;
    listAdd(env, end, callback);
}

JNIEXPORT void JNICALL Java_com_selnerex_SelneRex__1reloadTiles(JNIEnv *env, jobject thiz, jlong data) {
    Source *source = MAP->source;
    if (source != NULL) {
        free(source->lastURL);
        source->lastURL = NULL;
    }
}

JNIEXPORT void JNICALL Java_com_selnerex_SelneRex__1commitText(JNIEnv *env, jobject thiz, jlong data) {
}

/* ---------- images and image groups ---------- */

/* Reads the image's bitmap into an engine copy, kept in imageData. */
JNIEXPORT void JNICALL Java_com_selnerex_SelneRex__1addImage(JNIEnv *env, jobject thiz, jlong data, jobject image) {
    Entry *e = listAdd(env, &MAP->images, image);
    jobject bitmap = (*env)->GetObjectField(env, image, field(env, image, "bitmap", "Landroid/graphics/Bitmap;"));
    jint *pixels = NULL;
    if (bitmap != NULL) {
        jint w = (*env)->CallIntMethod(env, bitmap, method(env, bitmap, "getWidth", "()I"));
        jint h = (*env)->CallIntMethod(env, bitmap, method(env, bitmap, "getHeight", "()I"));
        jintArray array = (*env)->NewIntArray(env, w * h);
        (*env)->CallVoidMethod(env, bitmap, method(env, bitmap, "getPixels", "([IIIIIII)V"), array, 0, w, 0, 0, w, h);
        pixels = malloc(sizeof(jint) * (w * h > 0 ? w * h : 1));
        (*env)->GetIntArrayRegion(env, array, 0, w * h, pixels);
        (*env)->DeleteLocalRef(env, array);
    }
    (*env)->SetLongField(env, image, field(env, image, "data", "J"), (jlong)(intptr_t)e);
    (*env)->SetLongField(env, image, field(env, image, "imageData", "J"), (jlong)(intptr_t)pixels);
}

/* Nothing to copy: a frame would read position, offset, angle and flags from the image's fields. */
JNIEXPORT void JNICALL Java_com_selnerex_SelneRex__1updateImage(JNIEnv *env, jobject thiz, jlong data, jobject image) {
}

JNIEXPORT void JNICALL Java_com_selnerex_SelneRex__1removeImage(JNIEnv *env, jobject thiz, jlong data, jobject image) {
    clearImage(env, image);
    listRemove(env, &MAP->images, image);
}

JNIEXPORT void JNICALL Java_com_selnerex_SelneRex_releaseImage(JNIEnv *env, jobject thiz, jlong data, jlong imageData) {
    free((void *)(intptr_t)imageData);
}

/* Reads every image of the group through its callback. */
static void readImageGroup(JNIEnv *env, Entry *e) {
    jobject callback = (*env)->GetObjectField(env, e->ref, field(env, e->ref, "callback", "Lcom/selnerex/GLMapImageGroupCallback;"));
    e->count = (*env)->CallIntMethod(env, callback, method(env, callback, "getImagesCount", "()I"));
    free(e->pos);
    e->pos = malloc(sizeof(double) * 2 * (e->count > 0 ? e->count : 1));
    jmethodID getPos = method(env, callback, "getImagePos", "(I)Lcom/selnerex/PointD;");
    jmethodID getVariant = method(env, callback, "getImageVariantIndex", "(I)I");
    for (int i = 0; i < e->count; i++) {
        jobject pos = (*env)->CallObjectMethod(env, callback, getPos, i);
        getPoint(env, pos, &e->pos[2 * i], &e->pos[2 * i + 1]);
        (*env)->CallIntMethod(env, callback, getVariant, i);
        (*env)->DeleteLocalRef(env, pos);
    }
    int variants = (*env)->CallIntMethod(env, callback, method(env, callback, "getImageVariantsCount", "()I"));
    jmethodID getBitmap = method(env, callback, "getImageVariantBitmap", "(I)Landroid/graphics/Bitmap;");
    jmethodID getOffset = method(env, callback, "getImageVariantOffset", "(I)Lcom/selnerex/PointD;");
    for (int i = 0; i < variants; i++) {
        (*env)->DeleteLocalRef(env, (*env)->CallObjectMethod(env, callback, getBitmap, i));
        (*env)->DeleteLocalRef(env, (*env)->CallObjectMethod(env, callback, getOffset, i));
    }
}

JNIEXPORT void JNICALL Java_com_selnerex_SelneRex__1addImageGroup(JNIEnv *env, jobject thiz, jlong data, jobject group) {
    Entry *e = listAdd(env, &MAP->groups, group);
    readImageGroup(env, e);
    (*env)->SetLongField(env, group, field(env, group, "data", "J"), (jlong)(intptr_t)e);
}

JNIEXPORT void JNICALL Java_com_selnerex_SelneRex__1updateImageGroup(JNIEnv *env, jobject thiz, jlong data, jobject group) {
    for (Entry *e = MAP->groups; e != NULL; e = e->next)
        if ((*env)->IsSameObject(env, e->ref, group)) readImageGroup(env, e);
}

JNIEXPORT void JNICALL Java_com_selnerex_SelneRex__1removeImageGroup(JNIEnv *env, jobject thiz, jlong data, jobject group) {
    (*env)->SetLongField(env, group, field(env, group, "data", "J"), 0);
    listRemove(env, &MAP->groups, group);
}

/* A group on a map is held by it, so a collected group is on none: nothing is left to free. */
JNIEXPORT void JNICALL Java_com_selnerex_SelneRex_releaseImageGroup(JNIEnv *env, jobject thiz, jlong data) {
}

/* ---------- vector objects and styles ---------- */

typedef struct Geometry {
    int lineCount, innerCount; /* a polygon's inner rings follow its outer ones */
    int *pointCounts;
    double *points;
} Geometry;

static Geometry *newGeometry(int lineCount, int innerCount, int *pointCounts) {
    Geometry *g = calloc(1, sizeof(Geometry));
    int total = 0;
    for (int i = 0; i < lineCount + innerCount; i++) total += pointCounts[i];
    g->lineCount = lineCount;
    g->innerCount = innerCount;
    g->pointCounts = pointCounts;
    g->points = malloc(sizeof(double) * 2 * (total > 0 ? total : 1));
    return g;
}

static Geometry *geometryFromArrays(JNIEnv *env, jobjectArray outer, jobjectArray inner) {
    int lines = outer ? (*env)->GetArrayLength(env, outer) : 0;
    int inners = inner ? (*env)->GetArrayLength(env, inner) : 0;
    int *counts = calloc(lines + inners + 1, sizeof(int));
    for (int i = 0; i < lines + inners; i++) {
        jobjectArray line = (*env)->GetObjectArrayElement(env, i < lines ? outer : inner, i < lines ? i : i - lines);
        counts[i] = (*env)->GetArrayLength(env, line);
    }
    Geometry *g = newGeometry(lines, inners, counts);
    double *p = g->points;
    for (int i = 0; i < lines + inners; i++) {
        jobjectArray line = (*env)->GetObjectArrayElement(env, i < lines ? outer : inner, i < lines ? i : i - lines);
        for (int j = 0; j < counts[i]; j++, p += 2) {
            jobject point = (*env)->GetObjectArrayElement(env, line, j);
            getPoint(env, point, p, p + 1);
            (*env)->DeleteLocalRef(env, point);
        }
        (*env)->DeleteLocalRef(env, line);
    }
    return g;
}

JNIEXPORT jlong JNICALL Java_com_selnerex_GLMapVectorObject__1createMultilineData(JNIEnv *env, jobject thiz, jobjectArray lines) {
    return (jlong)(intptr_t)geometryFromArrays(env, lines, NULL);
}

JNIEXPORT jlong JNICALL Java_com_selnerex_GLMapVectorObject__1createPolygonData(JNIEnv *env, jobject thiz,
        jobjectArray outerRings, jobjectArray innerRings) {
    return (jlong)(intptr_t)geometryFromArrays(env, outerRings, innerRings);
}

JNIEXPORT void JNICALL Java_com_selnerex_SelneRex_ReleaseVectorObjectData(JNIEnv *env, jclass cls, jlong data) {
    Geometry *g = (Geometry *)(intptr_t)data;
    free(g->pointCounts);
    free(g->points);
    free(g);
}

JNIEXPORT void JNICALL Java_com_selnerex_SelneRex__1addVectorObjectWithStyle(JNIEnv *env, jobject thiz, jlong data,
        jobject obj, jobject style) {
    listAdd(env, &MAP->objects, obj);
    (*env)->SetLongField(env, obj, field(env, obj, "batchesID", "J"), newID());
    (*env)->SetLongField(env, obj, field(env, obj, "labelsID", "J"), newID());
}

JNIEXPORT void JNICALL Java_com_selnerex_SelneRex__1removeVectorObject(JNIEnv *env, jobject thiz, jlong data, jobject obj) {
    clearObject(env, obj);
    listRemove(env, &MAP->objects, obj);
}

/* A style is its text; a cascade style is marked by the Java object that holds it. */
JNIEXPORT jobject JNICALL Java_com_selnerex_SelneRex__1createStyle(JNIEnv *env, jobject thiz, jlong data, jstring val, jboolean cascade) {
    jclass cls = (*env)->FindClass(env, "com/selnerex/GLMapVectorStyle");
    jmethodID init = (*env)->GetMethodID(env, cls, "<init>", "(Lcom/selnerex/SelneRex;JZ)V");
    return (*env)->NewObject(env, cls, init, thiz, (jlong)(intptr_t)copyString(env, val), cascade);
}

JNIEXPORT void JNICALL Java_com_selnerex_SelneRex_ReleaseVectorStyle(JNIEnv *env, jclass cls, jlong data) {
    free((void *)(intptr_t)data);
}

JNIEXPORT void JNICALL Java_com_selnerex_SelneRex_ReleaseCascadeVectorStyle(JNIEnv *env, jclass cls, jlong data) {
    free((void *)(intptr_t)data);
}

/* Whether o is an array nested depth arrays deep, as a geometry's coordinates must be. */
static int nested(json_object *o, int depth) {
    if (!json_object_is_type(o, json_type_array)) return 0;
    for (size_t i = 0; depth > 1 && i < json_object_array_length(o); i++)
        if (!nested(json_object_array_get_idx(o, i), depth - 1)) return 0;
    return 1;
}

/* Reads GeoJSON ring or line coordinates ([lon, lat] pairs) into internal coordinates. */
static double *readCoordinates(json_object *coords, double *p) {
    for (size_t i = 0; i < json_object_array_length(coords); i++, p += 2) {
        json_object *pair = json_object_array_get_idx(coords, i);
        geoToInternal(json_object_get_double(json_object_array_get_idx(pair, 0)),
                json_object_get_double(json_object_array_get_idx(pair, 1)), p, p + 1);
    }
    return p;
}

/* lines: an array of point arrays. For a polygon the first of each polygon's rings is outer. */
static Geometry *geometryFromJSON(json_object **polygons, int polygonCount, int isPolygon) {
    int lines = 0, inners = 0;
    for (int i = 0; i < polygonCount; i++) {
        int n = json_object_array_length(polygons[i]);
        if (isPolygon && n > 0) { lines += 1; inners += n - 1; }
        else lines += n;
    }
    int *counts = calloc(lines + inners + 1, sizeof(int));
    int o = 0, in = lines;
    for (int i = 0; i < polygonCount; i++)
        for (size_t j = 0; j < json_object_array_length(polygons[i]); j++)
            counts[(isPolygon && j > 0) ? in++ : o++] = json_object_array_length(json_object_array_get_idx(polygons[i], j));
    Geometry *g = newGeometry(lines, inners, counts);
    /* Outer lines first, then inner rings, in the order counted above. */
    double *p = g->points;
    for (int pass = 0; pass < (isPolygon ? 2 : 1); pass++)
        for (int i = 0; i < polygonCount; i++)
            for (size_t j = 0; j < json_object_array_length(polygons[i]); j++)
                if (!isPolygon || (pass == 0) == (j == 0))
                    p = readCoordinates(json_object_array_get_idx(polygons[i], j), p);
    return g;
}

/* NULL for what is not a line or a polygon; *bad is set where the coordinates are not nested as
 * the type wants. */
static jobject vectorObjectFromGeometry(JNIEnv *env, json_object *geometry, int *bad) {
    json_object *type, *coords;
    if (!json_object_object_get_ex(geometry, "type", &type) || !json_object_object_get_ex(geometry, "coordinates", &coords))
        return NULL;
    const char *t = json_object_get_string(type);
    int depth = strcmp(t, "LineString") == 0 ? 2 : strcmp(t, "Polygon") == 0 || strcmp(t, "MultiLineString") == 0 ? 3
            : strcmp(t, "MultiPolygon") == 0 ? 4 : 0;
    if (depth > 0 && !nested(coords, depth)) {
        *bad = 1;
        return NULL;
    }
    Geometry *g;
    if (strcmp(t, "LineString") == 0 || strcmp(t, "Polygon") == 0) {
        json_object *wrapped = coords;
        if (strcmp(t, "LineString") == 0) {
            wrapped = json_object_new_array();
            json_object_array_add(wrapped, json_object_get(coords));
        }
        g = geometryFromJSON(&wrapped, 1, t[0] == 'P');
        if (wrapped != coords) json_object_put(wrapped);
    } else if (strcmp(t, "MultiLineString") == 0) {
        g = geometryFromJSON(&coords, 1, 0);
    } else if (strcmp(t, "MultiPolygon") == 0) {
        int n = json_object_array_length(coords);
        json_object **polygons = malloc(sizeof(json_object *) * (n > 0 ? n : 1));
        for (int i = 0; i < n; i++) polygons[i] = json_object_array_get_idx(coords, i);
        g = geometryFromJSON(polygons, n, 1);
        free(polygons);
    } else {
        return NULL;
    }
    jclass cls = (*env)->FindClass(env, "com/selnerex/GLMapVectorObject");
    jobject obj = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
    (*env)->SetLongField(env, obj, (*env)->GetFieldID(env, cls, "data", "J"), (jlong)(intptr_t)g);
    (*env)->DeleteLocalRef(env, cls);
    return obj;
}

/* One object per feature (or per bare geometry) that is a line or a polygon; NULL on bad JSON or
 * wrongly typed features or coordinates. */
JNIEXPORT jobjectArray JNICALL Java_com_selnerex_SelneRex_createVectorObjectsFromGeoJSON(JNIEnv *env, jobject thiz, jstring val) {
    char *text = copyString(env, val);
    json_object *root = json_tokener_parse(text);
    free(text);
    if (root == NULL) return NULL;
    json_object *features = NULL, *type;
    int n = 1, bad = 0;
    if (json_object_object_get_ex(root, "features", &features)) {
        bad = !nested(features, 1);
        n = bad ? 0 : json_object_array_length(features);
    }
    jobject *objects = calloc(n, sizeof(jobject));
    int count = 0;
    for (int i = 0; i < n && !bad; i++) {
        json_object *item = (n == 1 && features == NULL) ? root : json_object_array_get_idx(features, i);
        json_object *geometry = item;
        if (json_object_object_get_ex(item, "type", &type) && strcmp(json_object_get_string(type), "Feature") == 0)
            json_object_object_get_ex(item, "geometry", &geometry);
        jobject obj = vectorObjectFromGeometry(env, geometry, &bad);
        if (obj != NULL) objects[count++] = obj;
    }
    jclass cls = (*env)->FindClass(env, "com/selnerex/GLMapVectorObject");
    jobjectArray rv = bad ? NULL : (*env)->NewObjectArray(env, count, cls, NULL);
    for (int i = 0; i < count; i++) {
        if (rv != NULL) (*env)->SetObjectArrayElement(env, rv, i, objects[i]);
        (*env)->DeleteLocalRef(env, objects[i]);
    }
    free(objects);
    json_object_put(root);
    return rv;
}

/* ---------- raster tile source ---------- */

JNIEXPORT jlong JNICALL Java_com_selnerex_GLMapRasterTileSource_Create(JNIEnv *env, jobject thiz, jstring cachePath) {
    Source *s = calloc(1, sizeof(Source));
    s->ref = (*env)->NewWeakGlobalRef(env, thiz);
    s->cachePath = copyString(env, cachePath);
    s->tileSize = 256;
    return (jlong)(intptr_t)s;
}

JNIEXPORT void JNICALL Java_com_selnerex_GLMapRasterTileSource_Release(JNIEnv *env, jobject thiz, jlong data) {
    Source *s = (Source *)(intptr_t)data;
    (*env)->DeleteWeakGlobalRef(env, s->ref);
    free(s->cachePath);
    free(s->attribution);
    free(s->lastURL);
    free(s);
}

JNIEXPORT void JNICALL Java_com_selnerex_GLMapRasterTileSource_SetTileRefreshTimeInterval(JNIEnv *env, jobject thiz, jlong data, jlong interval) {
    ((Source *)(intptr_t)data)->refreshInterval = interval;
}

JNIEXPORT void JNICALL Java_com_selnerex_GLMapRasterTileSource_SetValidZoomMask(JNIEnv *env, jobject thiz, jlong data, jint mask) {
    ((Source *)(intptr_t)data)->validZoomMask = mask;
}

JNIEXPORT void JNICALL Java_com_selnerex_GLMapRasterTileSource_SetTileSize(JNIEnv *env, jobject thiz, jlong data, jint size) {
    ((Source *)(intptr_t)data)->tileSize = size;
}

JNIEXPORT void JNICALL Java_com_selnerex_GLMapRasterTileSource_SetAttributionText(JNIEnv *env, jobject thiz, jlong data, jstring text) {
    Source *s = (Source *)(intptr_t)data;
    free(s->attribution);
    s->attribution = copyString(env, text);
}

JNIEXPORT void JNICALL Java_com_selnerex_SelneRex_setRasterTileSource(JNIEnv *env, jobject thiz, jlong data, jlong tileSource) {
    MAP->source = (Source *)(intptr_t)tileSource;
}

/* ---------- downloads ---------- */

typedef struct Task {
    struct Task *next;
    jlong id;
    jobject ref;
    char *source, *target; /* target is NULL for a text download */
    jlong timestamp;
    volatile int cancelled;
    jmethodID progress, finished;
} Task;

static Task *tasks;

static void *runTask(void *arg) {
    Task *t = arg;
    JNIEnv *env;
    (*vm)->AttachCurrentThread(vm, (void **)&env, NULL);
    struct stat st;
    int found = t->source != NULL && stat(t->source, &st) == 0;
    if (t->target == NULL) {
        /* Text: only a file newer than what the caller has is sent. */
        jbyteArray bytes = NULL;
        FILE *in = found && st.st_mtime > t->timestamp ? fopen(t->source, "rb") : NULL;
        if (in != NULL) {
            char *buffer = malloc(st.st_size > 0 ? st.st_size : 1);
            size_t n = fread(buffer, 1, st.st_size, in);
            fclose(in);
            bytes = (*env)->NewByteArray(env, n);
            (*env)->SetByteArrayRegion(env, bytes, 0, n, (jbyte *)buffer);
            free(buffer);
        }
        (*env)->CallVoidMethod(env, t->ref, t->finished, bytes, (jlong)(found ? st.st_mtime : 0));
    } else {
        FILE *in = found ? fopen(t->source, "rb") : NULL;
        FILE *out = in ? fopen(t->target, "wb") : NULL;
        int ok = in != NULL && out != NULL;
        char buffer[4096];
        size_t n;
        jlong done = 0;
        while (ok && !t->cancelled && (n = fread(buffer, 1, sizeof(buffer), in)) > 0) {
            ok = fwrite(buffer, 1, n, out) == n;
            done += n;
            (*env)->CallVoidMethod(env, t->ref, t->progress, done, (jlong)st.st_size);
            usleep(1000);
        }
        if (in) fclose(in);
        if (out && fclose(out) != 0) ok = 0;
        (*env)->CallVoidMethod(env, t->ref, t->finished, (jboolean)(ok && !t->cancelled));
    }
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
    pthread_mutex_lock(&lock);
    for (Task **p = &tasks; *p != NULL; p = &(*p)->next)
        if (*p == t) { *p = t->next; break; }
    pthread_mutex_unlock(&lock);
    (*env)->DeleteGlobalRef(env, t->ref);
    free(t->source);
    free(t->target);
    free(t);
    (*vm)->DetachCurrentThread(vm);
    return NULL;
}

static jlong startTask(JNIEnv *env, jobject thiz, Task *t) {
    t->id = newID();
    t->ref = (*env)->NewGlobalRef(env, thiz);
    pthread_mutex_lock(&lock);
    t->next = tasks;
    tasks = t;
    pthread_mutex_unlock(&lock);
    pthread_t thread;
    pthread_create(&thread, NULL, runTask, t);
    pthread_detach(thread);
    return t->id;
}

static void cancelTask(jlong id) {
    pthread_mutex_lock(&lock);
    for (Task *t = tasks; t != NULL; t = t->next)
        if (t->id == id) t->cancelled = 1;
    pthread_mutex_unlock(&lock);
}

static char *urlPath(JNIEnv *env, jobject thiz) {
    jstring url = (*env)->GetObjectField(env, thiz, field(env, thiz, "url", "Ljava/lang/String;"));
    char *u = copyString(env, url);
    char *rv = cdnPath(u);
    free(u);
    return rv;
}

JNIEXPORT jlong JNICALL Java_com_selnerex_GLTextDownloadTask__1start(JNIEnv *env, jobject thiz) {
    Task *t = calloc(1, sizeof(Task));
    t->source = urlPath(env, thiz);
    t->timestamp = (*env)->GetLongField(env, thiz, field(env, thiz, "timestamp", "J"));
    t->finished = method(env, thiz, "finished", "([BJ)V");
    return startTask(env, thiz, t);
}

JNIEXPORT void JNICALL Java_com_selnerex_GLTextDownloadTask__1cancel(JNIEnv *env, jobject thiz, jlong taskID) {
    cancelTask(taskID);
}

JNIEXPORT jlong JNICALL Java_com_selnerex_GLMapDownloadTask__1start(JNIEnv *env, jobject thiz) {
    Task *t = calloc(1, sizeof(Task));
    t->source = urlPath(env, thiz);
    t->target = copyString(env, (*env)->GetObjectField(env, thiz, field(env, thiz, "path", "Ljava/lang/String;")));
    t->progress = method(env, thiz, "progress", "(JJ)V");
    t->finished = method(env, thiz, "finished", "(Z)V");
    return startTask(env, thiz, t);
}

JNIEXPORT void JNICALL Java_com_selnerex_GLMapDownloadTask__1cancel(JNIEnv *env, jobject thiz, jlong taskID) {
    cancelTask(taskID);
}

/* ---------- crash reporting checks: they crash on purpose ---------- */

JNIEXPORT void JNICALL Java_com_selnerex_SelneRex_crashNDK(JNIEnv *env, jclass cls) {
    raise(SIGSEGV);
}

JNIEXPORT void JNICALL Java_com_selnerex_SelneRex_crashNDK2(JNIEnv *env, jclass cls) {
    abort();
}
