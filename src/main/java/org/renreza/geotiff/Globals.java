/*
 * Fixed lookup tables for the reader: tag numbers to definitions and back, geo-key numbers to
 * names, and TIFF field types to value sizes. The static block fills the three maps once at class
 * load through tag and geoKey, and afterwards they are only read, through resolveTag,
 * getTagDefinition and getGeoKeyName. Each tag entry records whether its value is always an array
 * and whether it is eager. The eager ones include the size, layout, compression, predictor and
 * sample tags, all six GeoTIFF tags and GDAL_NODATA.
 */
package org.renreza.geotiff;

import java.util.HashMap;
import java.util.Map;

/**
 * Tables of the TIFF, GeoTIFF and GDAL tags, the TIFF field types and the geo-key names.
 */
public final class Globals {

    /**
     * How a tag is read: its name, whether its value is always an array, and whether it is loaded
     * while the directory is parsed even when it lies outside the first bytes read.
     */
    public static class TagDefinition {
        /**
         * The same string keys TAGS_BY_NAME, so resolveTag accepts exactly this spelling.
         */
        public final String name;
        /**
         * True for tags treated as arrays whatever their count, such as BitsPerSample and the
         * strip and tile offset and byte-count tables.
         */
        public final boolean isArray;
        /**
         * True for tags loaded while the directory is parsed even when their values lie outside
         * the first bytes read.
         */
        public final boolean eager;

        /**
         * Package-private: code outside this package can read definitions but not create them.
         */
        TagDefinition(String name, boolean isArray, boolean eager) {
            this.name = name;
            this.isArray = isArray;
            this.eager = eager;
        }
    }

    /**
     * Keyed by tag number and filled only through tag(), together with TAGS_BY_NAME.
     */
    private static final Map<Integer, TagDefinition> TAGS_BY_NUMBER = new HashMap<>();
    /**
     * Reverse map used by resolveTag; if a name were repeated, the number from the last tag() call
     * would win.
     */
    private static final Map<String, Integer> TAGS_BY_NAME = new HashMap<>();
    /**
     * Holds only the keys registered below; any other key gives null from getGeoKeyName.
     */
    private static final Map<Integer, String> GEO_KEY_NAMES = new HashMap<>();

    static {
        // TIFF 6.0 baseline tags
        tag(254, "NewSubfileType", false, false);
        tag(255, "SubfileType", false, false);
        // The image size tags are eager, like the other tags that fix how the raster is laid out.
        tag(256, "ImageWidth", false, true);
        tag(257, "ImageLength", false, true);
        tag(258, "BitsPerSample", true, true);
        tag(259, "Compression", false, true);
        tag(262, "PhotometricInterpretation", false, true);
        tag(263, "Threshholding", false, false);
        tag(264, "CellWidth", false, false);
        tag(265, "CellLength", false, false);
        tag(266, "FillOrder", false, false);
        tag(270, "ImageDescription", false, false);
        tag(271, "Make", false, false);
        tag(272, "Model", false, false);
        // The offset and byte-count tables are arrays but not eager, unlike the layout tags around
        // them.
        tag(273, "StripOffsets", true, false);
        tag(274, "Orientation", false, false);
        tag(277, "SamplesPerPixel", false, true);
        tag(278, "RowsPerStrip", false, true);
        tag(279, "StripByteCounts", true, false);
        tag(280, "MinSampleValue", true, false);
        tag(281, "MaxSampleValue", true, false);
        tag(282, "XResolution", false, false);
        tag(283, "YResolution", false, false);
        tag(284, "PlanarConfiguration", false, true);
        tag(288, "FreeOffsets", true, false);
        tag(289, "FreeByteCounts", true, false);
        tag(290, "GrayResponseUnit", false, false);
        tag(291, "GrayResponseCurve", true, false);
        tag(296, "ResolutionUnit", false, false);
        tag(305, "Software", false, false);
        tag(306, "DateTime", false, false);
        tag(315, "Artist", false, false);
        tag(316, "HostComputer", false, false);
        tag(320, "ColorMap", true, false);
        tag(338, "ExtraSamples", true, false);
        tag(33432, "Copyright", false, false);
        // TIFF 6.0 extension tags
        tag(269, "DocumentName", false, false);
        // Extension tag numbers interleave with the baseline ones, which is harmless for the same
        // reason.
        tag(285, "PageName", false, false);
        tag(286, "XPosition", false, false);
        tag(287, "YPosition", false, false);
        tag(292, "T4Options", false, false);
        tag(293, "T6Options", false, false);
        tag(297, "PageNumber", true, false);
        tag(301, "TransferFunction", true, false);
        tag(317, "Predictor", false, true);
        tag(318, "WhitePoint", true, false);
        tag(319, "PrimaryChromaticities", true, false);
        tag(321, "HalftoneHints", true, false);
        tag(322, "TileWidth", false, true);
        tag(323, "TileLength", false, true);
        tag(324, "TileOffsets", true, false);
        tag(325, "TileByteCounts", true, false);
        tag(330, "SubIFDs", true, false);
        tag(332, "InkSet", false, false);
        tag(333, "InkNames", false, false);
        tag(334, "NumberOfInks", false, false);
        tag(336, "DotRange", true, false);
        tag(337, "TargetPrinter", false, false);
        // SampleFormat is both an array, one entry per sample, and eager.
        tag(339, "SampleFormat", true, true);
        tag(340, "SMinSampleValue", true, false);
        tag(341, "SMaxSampleValue", true, false);
        tag(342, "TransferRange", true, false);
        tag(343, "ClipPath", true, false);
        tag(344, "XClipPathUnits", false, false);
        // JPEGTables is neither scalar nor eager; JpegDecoder receives it through
        // DecoderParameters and puts it in front of each block.
        tag(345, "YClipPathUnits", false, false);
        tag(346, "Indexed", false, false);
        tag(347, "JPEGTables", true, false);
        tag(351, "OPIProxy", false, false);
        tag(512, "JPEGProc", false, false);
        tag(513, "JPEGInterchangeFormat", false, false);
        tag(514, "JPEGInterchangeFormatLength", false, false);
        tag(515, "JPEGRestartInterval", false, false);
        tag(517, "JPEGLosslessPredictors", true, false);
        tag(518, "JPEGPointTransforms", true, false);
        tag(519, "JPEGQTables", true, false);
        tag(520, "JPEGDCTables", true, false);
        tag(521, "JPEGACTables", true, false);
        tag(529, "YCbCrCoefficients", true, false);
        tag(530, "YCbCrSubSampling", true, false);
        tag(531, "YCbCrPositioning", false, false);
        tag(532, "ReferenceBlackWhite", true, false);
        tag(32781, "ImageID", false, false);
        // GeoTIFF tags
        tag(33550, "ModelPixelScale", true, true);
        // All six GeoTIFF tags are eager; GeoAsciiParams is the only one of them that is not an
        // array, since it holds ASCII text.
        tag(33922, "ModelTiepoint", true, true);
        tag(34264, "ModelTransformation", true, true);
        tag(34735, "GeoKeyDirectory", true, true);
        tag(34736, "GeoDoubleParams", true, true);
        tag(34737, "GeoAsciiParams", false, true);
        // GDAL tags
        tag(42112, "GDAL_METADATA", false, false);
        // GDAL_NODATA is eager, while GDAL_METADATA above it is not.
        tag(42113, "GDAL_NODATA", false, true);

        // GeoTIFF 1.0 geo keys
        geoKey(1024, "GTModelTypeGeoKey");
        // Keys fall into blocks of 1024 by their names: from 1024 model configuration, 2048
        // geographic, 3072 projected and 4096 vertical.
        geoKey(1025, "GTRasterTypeGeoKey");
        geoKey(1026, "GTCitationGeoKey");
        geoKey(2048, "GeographicTypeGeoKey");
        geoKey(2049, "GeogCitationGeoKey");
        geoKey(2050, "GeogGeodeticDatumGeoKey");
        geoKey(2051, "GeogPrimeMeridianGeoKey");
        geoKey(2052, "GeogLinearUnitsGeoKey");
        geoKey(2053, "GeogLinearUnitSizeGeoKey");
        geoKey(2054, "GeogAngularUnitsGeoKey");
        geoKey(2055, "GeogAngularUnitSizeGeoKey");
        geoKey(2056, "GeogEllipsoidGeoKey");
        geoKey(2057, "GeogSemiMajorAxisGeoKey");
        geoKey(2058, "GeogSemiMinorAxisGeoKey");
        geoKey(2059, "GeogInvFlatteningGeoKey");
        geoKey(2060, "GeogAzimuthUnitsGeoKey");
        geoKey(2061, "GeogPrimeMeridianLongGeoKey");
        geoKey(3072, "ProjectedCSTypeGeoKey");
        geoKey(3073, "PCSCitationGeoKey");
        geoKey(3074, "ProjectionGeoKey");
        geoKey(3075, "ProjCoordTransGeoKey");
        geoKey(3076, "ProjLinearUnitsGeoKey");
        geoKey(3077, "ProjLinearUnitSizeGeoKey");
        geoKey(3078, "ProjStdParallel1GeoKey");
        geoKey(3079, "ProjStdParallel2GeoKey");
        geoKey(3080, "ProjNatOriginLongGeoKey");
        geoKey(3081, "ProjNatOriginLatGeoKey");
        geoKey(3082, "ProjFalseEastingGeoKey");
        geoKey(3083, "ProjFalseNorthingGeoKey");
        geoKey(3084, "ProjFalseOriginLongGeoKey");
        geoKey(3085, "ProjFalseOriginLatGeoKey");
        geoKey(3086, "ProjFalseOriginEastingGeoKey");
        geoKey(3087, "ProjFalseOriginNorthingGeoKey");
        geoKey(3088, "ProjCenterLongGeoKey");
        geoKey(3089, "ProjCenterLatGeoKey");
        geoKey(3090, "ProjCenterEastingGeoKey");
        geoKey(3091, "ProjCenterNorthingGeoKey");
        geoKey(3092, "ProjScaleAtNatOriginGeoKey");
        geoKey(3093, "ProjScaleAtCenterGeoKey");
        geoKey(3094, "ProjAzimuthAngleGeoKey");
        geoKey(3095, "ProjStraightVertPoleLongGeoKey");
        geoKey(4096, "VerticalCSTypeGeoKey");
        geoKey(4097, "VerticalCitationGeoKey");
        geoKey(4098, "VerticalDatumGeoKey");
        geoKey(4099, "VerticalUnitsGeoKey");
    }

    /**
     * Private constructor: Globals holds only static tables and methods.
     */
    private Globals() {
        // Not instantiable.
    }

    /**
     * Writes both maps in one step, so lookup by number and lookup by name stay in step.
     */
    private static void tag(int tag, String name, boolean isArray, boolean eager) {
        TAGS_BY_NUMBER.put(tag, new TagDefinition(name, isArray, eager));
        TAGS_BY_NAME.put(name, tag);
    }

    private static void geoKey(int key, String name) {
        GEO_KEY_NAMES.put(key, name);
    }

    /**
     * Returns the number of a tag given by its number or by its name.
     */
    public static int resolveTag(Object tagIdentifier) {
        // Any Number is taken as a tag number, even one not in the tables; a Long or Double is
        // truncated by intValue.
        if (tagIdentifier instanceof Number) {
            return ((Number) tagIdentifier).intValue();
        }
        // Anything else is matched through its string form, so null becomes "null" and fails below
        // with IllegalArgumentException rather than NullPointerException.
        Integer tag = TAGS_BY_NAME.get(String.valueOf(tagIdentifier));
        if (tag == null) {
            throw new IllegalArgumentException("Unknown tag: " + tagIdentifier);
        }
        return tag;
    }

    /**
     * Returns the definition of a tag, or null for a tag not in the tables.
     */
    public static TagDefinition getTagDefinition(int tag) {
        // Also null for tag numbers that occur in a file but are not registered here, so callers
        // must handle null.
        return TAGS_BY_NUMBER.get(tag);
    }

    /**
     * Returns the size in bytes of one value of a TIFF field type.
     */
    public static int getFieldTypeSize(int fieldType) {
        // RATIONAL and SRATIONAL take 8 bytes as two 4-byte integers, and types 16 to 18 are the
        // 8-byte BigTIFF types; for example, 3 SHORT values take 3 × 2 = 6 bytes.
        switch (fieldType) {
            case 1: // BYTE
            case 2: // ASCII
            case 6: // SBYTE
            case 7: // UNDEFINED
                return 1;
            case 3: // SHORT
            case 8: // SSHORT
                return 2;
            case 4: // LONG
            case 9: // SLONG
            case 11: // FLOAT
            case 13: // IFD
                return 4;
            case 5: // RATIONAL
            case 10: // SRATIONAL
            case 12: // DOUBLE
            case 16: // LONG8
            case 17: // SLONG8
            case 18: // IFD8
                return 8;
            default:
                // Types 0, 14, 15, negatives and anything above 18 are rejected, so a corrupt
                // entry fails here instead of getting a size.
                throw new IllegalArgumentException("Invalid field type: " + fieldType);
        }
    }

    /**
     * Returns the name of a geo key, or null for a key not in the GeoTIFF 1.0 specification.
     */
    public static String getGeoKeyName(int key) {
        // Any key not registered in the static block gives null.
        return GEO_KEY_NAMES.get(key);
    }
}
