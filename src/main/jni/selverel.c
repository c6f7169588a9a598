/*
 * Native image operations of com.selverel.mfcamera.Native.
 * Pixels are reached through the Bitmap's own Java methods (getPixels/setPixels), as ARGB ints.
 */
#include <jni.h>
#include <math.h>
#include <stdlib.h>
#include <string.h>

#define FILTERS_COUNT 7

static jclass bitmapClass;
static jmethodID getWidthId, getHeightId, getPixelsId, setPixelsId;

#define A(p) (((p) >> 24) & 255)
#define R(p) (((p) >> 16) & 255)
#define G(p) (((p) >> 8) & 255)
#define B(p) ((p) & 255)

static int clamp(int v) {
	return v < 0 ? 0 : v > 255 ? 255 : v;
}

static jint argb(int a, int r, int g, int b) {
	return (jint)(((unsigned)clamp(a) << 24) | (clamp(r) << 16) | (clamp(g) << 8) | clamp(b));
}

/* Reads the bitmap's pixels into a new buffer (free it, or hand it to store). */
static jint *load(JNIEnv *env, jobject bmp, int *w, int *h) {
	*w = (*env)->CallIntMethod(env, bmp, getWidthId);
	*h = (*env)->CallIntMethod(env, bmp, getHeightId);
	int n = *w * *h;
	jintArray arr = (*env)->NewIntArray(env, n);
	(*env)->CallVoidMethod(env, bmp, getPixelsId, arr, 0, *w, 0, 0, *w, *h);
	jint *px = malloc(sizeof(jint) * (n > 0 ? n : 1));
	(*env)->GetIntArrayRegion(env, arr, 0, n, px);
	(*env)->DeleteLocalRef(env, arr);
	return px;
}

/* Writes the buffer to the bitmap and frees it. */
static void store(JNIEnv *env, jobject bmp, jint *px, int w, int h) {
	jintArray arr = (*env)->NewIntArray(env, w * h);
	(*env)->SetIntArrayRegion(env, arr, 0, w * h, px);
	(*env)->CallVoidMethod(env, bmp, setPixelsId, arr, 0, w, 0, 0, w, h);
	(*env)->DeleteLocalRef(env, arr);
	free(px);
}

static jint *copyOf(const jint *px, int n) {
	jint *c = malloc(sizeof(jint) * (n > 0 ? n : 1));
	memcpy(c, px, sizeof(jint) * n);
	return c;
}

/* Bilinear sample of px at (x, y), clamped to the image. */
static jint sample(const jint *px, int w, int h, float x, float y) {
	if(x < 0) x = 0;
	if(y < 0) y = 0;
	if(x > w - 1) x = w - 1;
	if(y > h - 1) y = h - 1;
	int x0 = (int)x, y0 = (int)y;
	int x1 = x0 + 1 < w ? x0 + 1 : x0, y1 = y0 + 1 < h ? y0 + 1 : y0;
	float fx = x - x0, fy = y - y0;
	jint p00 = px[y0 * w + x0], p10 = px[y0 * w + x1], p01 = px[y1 * w + x0], p11 = px[y1 * w + x1];
	int c[4];
	for(int i = 0; i < 4; i++) {
		int s = 24 - 8 * i;
		float top = ((p00 >> s) & 255) * (1 - fx) + ((p10 >> s) & 255) * fx;
		float bottom = ((p01 >> s) & 255) * (1 - fx) + ((p11 >> s) & 255) * fx;
		c[i] = (int)(top * (1 - fy) + bottom * fy + 0.5f);
	}
	return argb(c[0], c[1], c[2], c[3]);
}

JNIEXPORT void JNICALL Java_com_selverel_mfcamera_Native_nativeInit(JNIEnv *env, jclass cls) {
	jclass local = (*env)->FindClass(env, "android/graphics/Bitmap");
	bitmapClass = (*env)->NewGlobalRef(env, local);
	(*env)->DeleteLocalRef(env, local);
	getWidthId = (*env)->GetMethodID(env, bitmapClass, "getWidth", "()I");
	getHeightId = (*env)->GetMethodID(env, bitmapClass, "getHeight", "()I");
	getPixelsId = (*env)->GetMethodID(env, bitmapClass, "getPixels", "([IIIIIII)V");
	setPixelsId = (*env)->GetMethodID(env, bitmapClass, "setPixels", "([IIIIIII)V");
}

JNIEXPORT void JNICALL Java_com_selverel_mfcamera_Native_copyPixels(JNIEnv *env, jclass cls,
		jobject in, jobject out) {
	int w, h;
	jint *px = load(env, in, &w, &h);
	store(env, out, px, w, h);
}

/* Per channel (v-128)*contrast/128 + 128 + brightness; 128 is neutral contrast. */
JNIEXPORT void JNICALL Java_com_selverel_mfcamera_Native_BCAdjust(JNIEnv *env, jclass cls,
		jobject in, jobject out, jint brightness, jint contrast) {
	int w, h;
	jint *px = load(env, in, &w, &h);
	for(int i = 0; i < w * h; i++) {
		jint p = px[i];
		px[i] = argb(A(p), (R(p) - 128) * contrast / 128 + 128 + brightness,
				(G(p) - 128) * contrast / 128 + 128 + brightness,
				(B(p) - 128) * contrast / 128 + 128 + brightness);
	}
	store(env, out, px, w, h);
}

/* Box blur of n values spaced step apart; the window is cut off at the ends. */
static void blurLine(jint *p, int n, int step, int r, jint *line) {
	int sum[4] = {0, 0, 0, 0}, lo = 0, hi = -1;
	for(int i = 0; i < n; i++)
		line[i] = p[i * step];
	for(int i = 0; i < n; i++) {
		int end = i + r < n ? i + r : n - 1;
		for(; hi < end; hi++)
			for(int c = 0; c < 4; c++)
				sum[c] += (line[hi + 1] >> (24 - 8 * c)) & 255;
		for(; lo < i - r; lo++)
			for(int c = 0; c < 4; c++)
				sum[c] -= (line[lo] >> (24 - 8 * c)) & 255;
		int count = hi - lo + 1;
		p[i * step] = argb(sum[0] / count, sum[1] / count, sum[2] / count, sum[3] / count);
	}
}

JNIEXPORT void JNICALL Java_com_selverel_mfcamera_Native_boxBlurNative(JNIEnv *env, jclass cls,
		jobject img, jint radius) {
	int w, h;
	jint *px = load(env, img, &w, &h);
	jint *line = malloc(sizeof(jint) * (w > h ? w : h));
	for(int y = 0; y < h; y++)
		blurLine(px + y * w, w, 1, radius, line);
	for(int x = 0; x < w; x++)
		blurLine(px + x, h, w, radius, line);
	free(line);
	store(env, img, px, w, h);
}

/*
 * Moves the pixels around (x, y) by the slide; the move fades as (1 - d²/reach²)² and ends at
 * reach = spread * |slide|. in and out may be the same bitmap.
 */
JNIEXPORT void JNICALL Java_com_selverel_mfcamera_Native_pushPixels(JNIEnv *env, jclass cls,
		jobject in, jobject out, jint x, jint y, jfloat slidex, jfloat slidey, jfloat spread) {
	int w, h;
	jint *src = load(env, in, &w, &h);
	jint *dst = copyOf(src, w * h);
	float reach = spread * sqrtf(slidex * slidex + slidey * slidey);
	int r = (int)ceilf(reach);
	for(int py = y - r; py <= y + r; py++) {
		for(int px = x - r; px <= x + r; px++) {
			float d2 = (float)(px - x) * (px - x) + (float)(py - y) * (py - y);
			if(px < 0 || py < 0 || px >= w || py >= h || d2 >= reach * reach)
				continue;
			float f = 1 - d2 / (reach * reach);
			f *= f;
			dst[py * w + px] = sample(src, w, h, px - slidex * f, py - slidey * f);
		}
	}
	free(src);
	store(env, out, dst, w, h);
}

/*
 * In place: a negative fullness pulls the left and right halves of the rectangle toward its
 * vertical centre line by up to |fullness| pixels (a positive one pushes them out). The move is
 * sin(pi*u) across and 1 - v² down, so it is nothing at the centre line and at the edges.
 */
JNIEXPORT void JNICALL Java_com_selverel_mfcamera_Native_reduceWeight(JNIEnv *env, jclass cls,
		jobject bmp, jint x, jint y, jint sizeX, jint sizeY, jint fullness) {
	int w, h;
	jint *src = load(env, bmp, &w, &h);
	jint *dst = copyOf(src, w * h);
	float cx = x + sizeX / 2.0f, cy = y + sizeY / 2.0f;
	for(int py = y > 0 ? y : 0; py < y + sizeY && py < h; py++) {
		float v = (py - cy) / (sizeY / 2.0f);
		for(int px = x > 0 ? x : 0; px < x + sizeX && px < w; px++) {
			float u = (px - cx) / (sizeX / 2.0f);
			float move = fullness * sinf((float)M_PI * u) * (1 - v * v);
			dst[py * w + px] = sample(src, w, h, px - move, py);
		}
	}
	free(src);
	store(env, bmp, dst, w, h);
}

/*
 * In place: inside the circle, pixels whose red is above 1.5 times the mean of green and blue
 * lose red toward that mean, by amount/256.
 */
JNIEXPORT void JNICALL Java_com_selverel_mfcamera_Native_redEyeReduce(JNIEnv *env, jclass cls,
		jobject bmp, jint cx, jint cy, jint radius, jint amount) {
	int w, h;
	jint *px = load(env, bmp, &w, &h);
	for(int y = cy - radius; y <= cy + radius; y++) {
		for(int x = cx - radius; x <= cx + radius; x++) {
			if(x < 0 || y < 0 || x >= w || y >= h
					|| (x - cx) * (x - cx) + (y - cy) * (y - cy) > radius * radius)
				continue;
			jint p = px[y * w + x];
			int r = R(p), mean = (G(p) + B(p)) / 2;
			if(2 * r > 3 * mean)
				px[y * w + x] = argb(A(p), r - (r - mean) * amount / 256, G(p), B(p));
		}
	}
	store(env, bmp, px, w, h);
}

/*
 * In place: narrows the rectangle (given by its corners) horizontally toward its centre by the
 * share str (less at the top and bottom, as 1 - v²). Content at offset u (0..1 of the half
 * width) goes to u*(1 - s + s*u), which keeps the edges and shrinks the middle by s; each pixel
 * takes its source from the inverse of that.
 */
JNIEXPORT void JNICALL Java_com_selverel_mfcamera_Native_noseJobNative(JNIEnv *env, jclass cls,
		jobject bmp, jint left, jint top, jint right, jint bottom, jfloat str) {
	int w, h;
	jint *src = load(env, bmp, &w, &h);
	jint *dst = copyOf(src, w * h);
	float cx = (left + right) / 2.0f, cy = (top + bottom) / 2.0f;
	float hw = (right - left) / 2.0f, hh = (bottom - top) / 2.0f;
	for(int py = top > 0 ? top : 0; py < bottom && py < h; py++) {
		float v = (py - cy) / hh;
		float s = str * (1 - v * v);
		for(int px = left > 0 ? left : 0; px < right && px < w; px++) {
			float t = fabsf(px - cx) / hw, u = t;
			if(fabsf(s) > 1e-4f)
				u = (sqrtf((1 - s) * (1 - s) + 4 * s * t) - (1 - s)) / (2 * s);
			dst[py * w + px] = sample(src, w, h, cx + (px < cx ? -u : u) * hw, py);
		}
	}
	free(src);
	store(env, bmp, dst, w, h);
}

JNIEXPORT jint JNICALL Java_com_selverel_mfcamera_Native_getFiltersCount(JNIEnv *env, jclass cls) {
	return FILTERS_COUNT;
}

/* 0 copy, 1 black and white, 2 sepia, 3 warm, 4 cool, 5 vivid, 6 vignette. */
JNIEXPORT void JNICALL Java_com_selverel_mfcamera_Native_doFilterNative(JNIEnv *env, jclass cls,
		jobject in, jobject out, jint index) {
	int w, h;
	jint *px = load(env, in, &w, &h);
	float hx = w / 2.0f, hy = h / 2.0f, corner2 = hx * hx + hy * hy;
	for(int y = 0; y < h; y++) {
		for(int x = 0; x < w; x++) {
			jint p = px[y * w + x];
			int a = A(p), r = R(p), g = G(p), b = B(p);
			int luma = (299 * r + 587 * g + 114 * b) / 1000;
			switch(index) {
			case 1:
				p = argb(a, luma, luma, luma);
				break;
			case 2:
				p = argb(a, (393 * r + 769 * g + 189 * b) / 1000, (349 * r + 686 * g + 168 * b) / 1000,
						(272 * r + 534 * g + 131 * b) / 1000);
				break;
			case 3:
				p = argb(a, r + 24, g + 8, b - 24);
				break;
			case 4:
				p = argb(a, r - 24, g, b + 24);
				break;
			case 5:
				/* saturation 1.5 times */
				p = argb(a, luma + (r - luma) * 3 / 2, luma + (g - luma) * 3 / 2, luma + (b - luma) * 3 / 2);
				break;
			case 6: {
				/* darker toward the corners, down to 40% */
				float dx = x + 0.5f - hx, dy = y + 0.5f - hy;
				float k = 1 - 0.6f * (dx * dx + dy * dy) / corner2;
				p = argb(a, (int)(r * k), (int)(g * k), (int)(b * k));
				break;
			}
			}
			px[y * w + x] = p;
		}
	}
	store(env, out, px, w, h);
}
