/* Stand-in for the player's media library liblxffmpeg.so (not served anywhere): the JPEG and
 * YUV helpers that liblxAVPlayer.so uses. */
#ifndef LXFFMPEG_H
#define LXFFMPEG_H

#include <stddef.h>
#include <stdint.h>

size_t lxJpegSize(const unsigned char *d, size_t n, int *w, int *h);
void lxI420ToArgb(const unsigned char *yuv, int w, int h, uint32_t *out);

#endif
