#!/bin/sh
# Makes the test GeoTIFFs with GDAL (apt-get install gdal-bin); run from this folder.
# Band b of a W x H grid holds (7x + 13y + 50b) % 251 at column x, row y; the smooth grids of
# jpeg.tif hold 4x + 40, 6y + 30 and 200 - 2x - 2y.
set -e
tmp=$(mktemp -d)
python3 - "$tmp" <<'PY'
import sys
d = sys.argv[1]
def grid(name, w, h, f):
    with open(f"{d}/{name}.asc", "w") as out:
        out.write(f"ncols {w}\nnrows {h}\nxllcorner 500000\nyllcorner {4000000 - 10 * h}\ncellsize 10\n")
        for y in range(h):
            out.write(" ".join(str(f(x, y)) for x in range(w)) + "\n")
for b in range(3):
    grid(f"b{b}", 40, 32, lambda x, y: (7 * x + 13 * y + 50 * b) % 251)
grid("tall", 8, 300, lambda x, y: (7 * x + 13 * y) % 251)
grid("noise", 96, 96, lambda x, y: (x * 73856093 ^ y * 19349663) % 256)
grid("sparse", 40, 32, lambda x, y: -9999 if x < 16 and y < 16 else (7 * x + 13 * y) % 251)
grid("r", 40, 32, lambda x, y: 4 * x + 40)
grid("g", 40, 32, lambda x, y: 6 * y + 30)
grid("b", 40, 32, lambda x, y: 200 - 2 * x - 2 * y)
entries = "".join(f'<Entry c1="{i}" c2="{255 - i}" c3="{3 * i % 256}" c4="255"/>' for i in range(256))
band = '<VRTRasterBand dataType="Byte" band="1">%s<SimpleSource><SourceFilename relativeToVRT="1">b0.asc' \
       '</SourceFilename><SourceBand>1</SourceBand></SimpleSource></VRTRasterBand>'
with open(f"{d}/palette.vrt", "w") as out:
    out.write('<VRTDataset rasterXSize="40" rasterYSize="32">'
              + band % f"<ColorInterp>Palette</ColorInterp><ColorTable>{entries}</ColorTable>" + "</VRTDataset>")
with open(f"{d}/south_up.vrt", "w") as out:
    out.write('<VRTDataset rasterXSize="40" rasterYSize="32"><GeoTransform>500000, 10, 0, 4000000, 0, 10</GeoTransform>'
              + band % "" + "</VRTDataset>")
with open(f"{d}/rotated.vrt", "w") as out:
    out.write('<VRTDataset rasterXSize="40" rasterYSize="32"><SRS>+proj=tmerc +lat_0=0 +lon_0=15 +k=0.9996 '
              '+x_0=500000 +y_0=0 +ellps=WGS84 +units=m +no_defs</SRS>'
              '<GeoTransform>500000, 8, 6, 4000000, 6, -8</GeoTransform>' + band % "" + "</VRTDataset>")
PY
gdalbuildvrt -q -separate "$tmp/rgb.vrt" "$tmp/b0.asc" "$tmp/b1.asc" "$tmp/b2.asc"
gdalbuildvrt -q -separate "$tmp/smooth.vrt" "$tmp/r.asc" "$tmp/g.asc" "$tmp/b.asc"
t() { gdal_translate -q -a_srs EPSG:32633 -ot Byte "$@"; }
rm -f ./*.tif ./*.ovr
t -co BLOCKYSIZE=7 "$tmp/rgb.vrt" u8.tif
t -co BLOCKYSIZE=7 -co BIGTIFF=YES "$tmp/rgb.vrt" u8_big.tif
t -co BLOCKYSIZE=7 -co ENDIANNESS=BIG "$tmp/rgb.vrt" u8_be.tif
t -co TILED=YES -co BLOCKXSIZE=16 -co BLOCKYSIZE=16 "$tmp/rgb.vrt" u8_tiled.tif
t -co BLOCKYSIZE=7 -co INTERLEAVE=BAND "$tmp/rgb.vrt" u8_planar.tif
cp u8.tif u8_internal_ovr.tif && gdaladdo -q --config GDAL_TIFF_OVR_BLOCKSIZE 64 u8_internal_ovr.tif 2
gdaladdo -q --config GDAL_TIFF_OVR_BLOCKSIZE 64 -r average -ro u8.tif 2 4
t -b 1 -ot Int16 -scale 0 250 -12000 13000 -a_nodata -9999 "$tmp/rgb.vrt" i16.tif
t -b 1 -ot UInt16 -scale 0 250 7 50007 "$tmp/rgb.vrt" u16.tif
t -b 1 -ot Float32 -scale 0 250 -11999.75 13000.25 "$tmp/rgb.vrt" f32.tif
t -b 1 -ot Float64 -scale 0 250 -11999.75 13000.25 "$tmp/rgb.vrt" f64.tif
t -co BLOCKYSIZE=1 "$tmp/tall.asc" grey.tif
gdal_translate -q "$tmp/rotated.vrt" rotated.tif
t "$tmp/south_up.vrt" south_up.tif
t "$tmp/palette.vrt" palette.tif
t -co COMPRESS=LZW -co BLOCKYSIZE=7 "$tmp/rgb.vrt" lzw.tif
t -co COMPRESS=PACKBITS -co BLOCKYSIZE=7 "$tmp/rgb.vrt" packbits.tif
t -co COMPRESS=DEFLATE -co TILED=YES -co BLOCKXSIZE=16 -co BLOCKYSIZE=16 "$tmp/rgb.vrt" deflate_tiled.tif
gdal_translate -q -co COMPRESS=DEFLATE -co PREDICTOR=2 u16.tif deflate_u16.tif
gdal_translate -q -co COMPRESS=DEFLATE -co PREDICTOR=2 -co ENDIANNESS=BIG u16.tif deflate_u16_be.tif
gdal_translate -q -co COMPRESS=LZW -co PREDICTOR=3 f32.tif lzw_f32.tif
t -co COMPRESS=JPEG -co PHOTOMETRIC=YCBCR -co JPEG_QUALITY=95 "$tmp/smooth.vrt" jpeg.tif
t -co BLOCKYSIZE=96 "$tmp/noise.asc" noise.tif
t -co BLOCKYSIZE=96 -co COMPRESS=LZW "$tmp/noise.asc" noise_lzw.tif
# The first 16x16 tile holds only no-data, so GDAL writes no bytes for it.
sparse="-co TILED=YES -co BLOCKXSIZE=16 -co BLOCKYSIZE=16 -co SPARSE_OK=TRUE -co COMPRESS=DEFLATE"
t -ot Int16 -a_nodata -9999 $sparse "$tmp/sparse.asc" sparse_i16.tif
gdalwarp -q -ot Float32 -dstnodata nan $sparse sparse_i16.tif sparse_f32.tif
rm -rf "$tmp"
