/* Stand-in for the player's media library liblxffmpeg.so (not served anywhere): finds one JPEG
 * image in a stream of back-to-back images (MJPEG) with its size, and converts I420 to pixels. */
#include "lxffmpeg.h"

/* Length of the JPEG image at d (SOI to EOI), its size from the SOF header in *w and *h;
 * 0 when d holds no whole image. */
size_t lxJpegSize(const unsigned char *d, size_t n, int *w, int *h)
{
    size_t i = 2, len;
    int m;

    if (n < 4 || d[0] != 0xFF || d[1] != 0xD8)
        return 0;
    while (i + 1 < n) {
        m = d[i + 1];
        if (d[i] != 0xFF)
            return 0;
        if (m == 0xD9)
            return i + 2;
        if (m == 0xFF || m == 0x01 || (m >= 0xD0 && m <= 0xD7)) {
            i += m == 0xFF ? 1 : 2;
            continue;
        }
        if (i + 4 > n)
            return 0;
        len = (size_t)d[i + 2] << 8 | d[i + 3];
        if (len < 2 || i + 2 + len > n)
            return 0;
        if (m >= 0xC0 && m <= 0xCF && m != 0xC4 && m != 0xC8 && m != 0xCC && len >= 8) {
            *h = d[i + 5] << 8 | d[i + 6];
            *w = d[i + 7] << 8 | d[i + 8];
        }
        i += 2 + len;
        /* After SOS the coded data runs to the next marker that is no stuffed 00 or restart. */
        while (m == 0xDA && i + 1 < n && !(d[i] == 0xFF && d[i + 1] != 0 && (d[i + 1] < 0xD0 || d[i + 1] > 0xD7)))
            i++;
    }
    return 0;
}

static unsigned char clamp(int v)
{
    return v < 0 ? 0 : v > 255 ? 255 : v;
}

/* I420 (the Y plane, then the U and V planes at half size) to colour ints 0xAARRGGBB (BT.601,
 * video range). On these little-endian hosts their bytes lie B, G, R, A in memory, the order in
 * which ARGB_8888 bitmaps keep their pixels under Robolectric (Skia's N32 order on the host), so
 * Bitmap.copyPixelsFromBuffer takes them as they are. */
void lxI420ToArgb(const unsigned char *yuv, int w, int h, uint32_t *out)
{
    int cw = (w + 1) / 2, ch = (h + 1) / 2, x, y;
    const unsigned char *u = yuv + (size_t)w * h, *v = u + (size_t)cw * ch;

    for (y = 0; y < h; y++) {
        for (x = 0; x < w; x++) {
            int c = 298 * (yuv[(size_t)y * w + x] - 16) + 128;
            int d = u[(y / 2) * cw + x / 2] - 128, e = v[(y / 2) * cw + x / 2] - 128;

            *out++ = 0xFF000000u | (uint32_t)clamp((c + 409 * e) >> 8) << 16
                    | (uint32_t)clamp((c - 100 * d - 208 * e) >> 8) << 8 | clamp((c + 516 * d) >> 8);
        }
    }
}
