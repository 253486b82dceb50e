/*
 * Builds and draws an M3G mesh for a tile map, where each cell is 128 units square. A flat cell
 * becomes one ground quad. A raised cell becomes a top face plus one wall quad for each level and
 * side that the visibility table marks as drawn and that faces a lower neighbour or the map edge.
 * loadHeightMap caches the height grid and its size, rebuildBuffers sizes the position, UV and
 * strip arrays from the whole map and the marker list, buildMesh fills them for an 8 by 11 cell
 * window at the view origin and uploads them, and render draws them through the canvas appearance.
 * Every quad is four vertices drawn as one triangle strip, with shorts in parallel position and UV
 * arrays that must stay in step. The height, slope, corner, UV and visibility tables are public
 * fields this class reads but never assigns, so they must be filled before buildMesh runs.
 */
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

/**
 * The call order is loadHeightMap, then rebuildBuffers, then buildMesh whenever the view or
 * markers change, then render. After releaseBuffers, rebuildBuffers has to run again before
 * buildMesh, because buildMesh writes into the arrays it nulls.
 */
public final class TerrainMeshRenderer {

    // ---- core references ----
    public GameState state = GameState.getInstance();

    // ---- terrain dimensions (cached from map) ----
    public int mapWidth = 0;
    /**
     * Both dimensions stay zero until loadHeightMap runs. The width is taken from row 0 only, so
     * every row is assumed to have the same length.
     */
    public int mapHeight = 0;

    // ---- tile height grid (signed byte heights) ----
    public byte[][] heightMap = null;

    // ---- placeholder data for the terrain vertex arrays ----
    private short[] vertexScratch = null;

    // ---- placeholder data for the overlay vertex arrays ----
    private short[] overlayScratch = null;

    // ---- terrain draw buffers ----
    public VertexArray terrainVertices;
    public VertexArray terrainUvs;
    public VertexBuffer terrainBuffer;
    /**
     * Every entry is 4, so each strip is exactly one quad of two triangles, and the strip count
     * equals the quad count.
     */
    public int[] terrainStripLengths;

    /**
     * Sized by rebuildBuffers at 12 shorts per quad (4 vertices of 3 coordinates), and refilled
     * from offset 0 on each buildMesh.
     */
    private short[] terrainPositions = null; // X,Y,Z triplets
    /**
     * Holds 8 shorts per quad, and its quad order must match terrainPositions exactly.
     */
    private short[] terrainTexCoords = null; // U,V pairs
    /**
     * Always terrainPositions.length / 3, and this is the count uploaded on every build, including
     * the zeroed tail.
     */
    public int terrainVertexCount = 0;
    /**
     * Incremented once per cell handled in each pass and by 2 per visible marker, not once per
     * quad written. render only tests whether it is above zero.
     */
    public int quadCount = 0;
    public TriangleStripArray terrainStrips;

    // ---- overlay (marker quads) ----
    public VertexArray overlayVertices;
    public VertexArray overlayUvs;
    public VertexBuffer overlayBuffer;
    public int[] overlayStripLengths;

    private short[] overlayPositions = null; // X,Y,Z triplets
    private short[] overlayTexCoords = null; // U,V pairs
    public int overlayVertexCount = 0;
    /**
     * Set to the element count of the marker array, which holds two elements per marker. This
     * matches the two quads each marker needs, so it also serves as the quad budget for the
     * overlay arrays.
     */
    public int overlayCount = 0;
    public TriangleStripArray overlayStrips = null;

    // ---- per-tile UV tables (4 U,V pairs each) and per-cell table indices ----
    public int[][] tileVertexTable = null;
    public int[][][] tileIndexMap = null;

    // ---- per-cell height offset + per-cell row selector into the visibility table ----
    public byte[][] slopeMap = null;
    public byte[][] cornerMap = null;

    public byte tileFlag = 0;

    public byte[] tileFlags = null;
    public byte[] edgeFlags = null;

    // ---- indexed by [cornerMap value][depth * 5 + face] ----
    public byte[][] visibilityTable = null;

    /**
     * Allocates fixed minimum-size arrays and strips so that both vertex buffers and strip objects
     * exist before rebuildBuffers has run.
     */
    public TerrainMeshRenderer() {
        int i;

        terrainBuffer = new VertexBuffer();
        overlayBuffer = new VertexBuffer();

        // 31440 is 10480 × 3 and 552 is 184 × 3. The scratch arrays are never written in this
        // class, so they stay zero-filled and serve only to blank the draw arrays.
        vertexScratch = new short[31440];
        overlayScratch = new short[552];

        // 2620 strips of 4 vertices give the 10480 vertices of the arrays below.
        terrainStripLengths = new int[2620];
        for (i = 0; i < terrainStripLengths.length; i++) {
            terrainStripLengths[i] = 4;
        }

        try {
            // The arguments are the vertex count, the components per vertex and the bytes per
            // component, where 2 bytes means short values.
            terrainVertices = new VertexArray(10480, 3, 2);
            terrainUvs = new VertexArray(10480, 2, 2);
            terrainStrips = new TriangleStripArray(0, terrainStripLengths);
        } catch (Exception e) {
            // On failure the stack trace is printed, the remaining fields from this block stay
            // null, and construction goes on.
            e.printStackTrace();
        }

        // 46 strips of 4 vertices give the 184 vertices of the overlay arrays.
        overlayStripLengths = new int[46];
        for (i = 0; i < overlayStripLengths.length; i++) {
            overlayStripLengths[i] = 4;
        }

        try {
            overlayVertices = new VertexArray(184, 3, 2);
            overlayUvs = new VertexArray(184, 2, 2);
            overlayStrips = new TriangleStripArray(0, overlayStripLengths);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up the visibility table entry of one face of a cell at a given level.
     *
     * @param x cell column
     * @param y cell row
     * @param level height level of the face
     * @param face face direction (0-3 sides, 4 top)
     * @return table entry, used as UV table index
     */
    private int tileIndex(int x, int y, int level, int face) {
        // The depth counts how many levels below the cell's top the face lies. For example, a cell
        // of height 3 at level 1 has depth 2, so face 4 reads column 2 × 5 + 4 = 14. A top face
        // asked at its own height always has depth 0.
        byte cellType = cornerMap[y][x];
        int depth = heightMap[y][x] - level;
        // (depth << 2) + depth equals depth × 5, so each depth owns five columns, one per face
        // direction.
        return visibilityTable[cellType][(depth << 2) + depth + face];
    }

    /**
     * Tells whether one face of a cell at a given level is drawn.
     *
     * @param x cell column
     * @param y cell row
     * @param level height level of the face
     * @param face face direction (0-3 sides, 4 top)
     * @return true when the visibility table entry is not zero
     */
    private boolean isFaceVisible(int x, int y, int level, int face) {
        byte cellType = cornerMap[y][x];
        int depth = heightMap[y][x] - level;
        // Uses the same lookup as tileIndex, and a zero entry means the face is skipped in both
        // emit methods.
        return visibilityTable[cellType][(depth << 2) + depth + face] != 0;
    }

    /**
     * load map height data
     */
    public final void loadHeightMap() {
        // Stores the shared array reference and does not copy it, so later edits to the game
        // state's grid are seen on the next build.
        heightMap = GameState.getInstance().heightMap;
        // An empty grid throws here, because row 0 is read to get the width.
        mapWidth = heightMap[0].length;
        mapHeight = heightMap.length;
    }

    /**
     * Writes the quad vertex positions of one cell.
     *
     * @param x cell column
     * @param y cell row
     * @param tileType 0 = flat ground quad, 1 / -1 = top face and side faces of a raised cell
     * @param out output array, X,Y,Z triplets
     * @param offset current write offset into out
     * @return write offset after all emitted vertices
     */
    private int emitTileVertices(int x, int y, int tileType, short[] out, int offset) {
        // Each cell is 128 units wide, so x = 3 gives baseX 384 and the cell spans 384 to 512.
        short baseX = (short) (x << 7);
        short baseY = (short) (y << 7);
        byte slope = slopeMap[y][x];

        switch (tileType) {

            // Only walls above height + slope are emitted here, which happens just when the slope
            // is negative. Example: with height 3 and slope -1, level 3 is the only wall level, at
            // z = 2 × 128 − 128 = 128.
            case -1: {
                // top face, then side faces only for levels above height + slope
                int topZ = (heightMap[y][x] << 7) + (slope << 7);
                // The top face is looked up at the cell's own height, so it uses depth 0 in the
                // visibility row.
                if (this.isFaceVisible(x, y, heightMap[y][x], 4)) {
                    out[offset++] = (short) (0 + baseX);
                    out[offset++] = (short) (0 + baseY);
                    out[offset++] = (short) topZ;
                    out[offset++] = (short) (128 + baseX);
                    out[offset++] = (short) (0 + baseY);
                    out[offset++] = (short) topZ;
                    out[offset++] = (short) (0 + baseX);
                    out[offset++] = (short) (128 + baseY);
                    out[offset++] = (short) topZ;
                    out[offset++] = (short) (128 + baseX);
                    out[offset++] = (short) (128 + baseY);
                    out[offset++] = (short) topZ;
                }

                byte height = heightMap[y][x];
                // This loop never runs for zero or negative heights, so such cells get at most
                // their top face.
                for (int level = height; level > 0; level--) {
                    if (level > height + slope) {
                        // Subtraction binds tighter than the shift, so this is (level − 1) × 128
                        // plus the slope offset, and each wall spans z to z + 128.
                        int z = (level - 1 << 7) + (slope << 7);
                        // Face 0 lies on the low-y edge of the cell. It is drawn when the row
                        // above is lower than the cell's full height, not lower than this level,
                        // or when the cell is in the first row.
                        if (this.isFaceVisible(x, y, level, 0)
                                && ((y >= 1 && this.heightMap[y - 1][x] < height) || y == 0)) {
                            // The strip order is bottom-left, bottom-right, top-left, top-right,
                            // so the two triangles share the middle edge.
                            out[offset++] = (short) (0 + baseX);
                            out[offset++] = (short) (0 + baseY);
                            out[offset++] = (short) (0 + z);
                            out[offset++] = (short) (128 + baseX);
                            out[offset++] = (short) (0 + baseY);
                            out[offset++] = (short) (0 + z);
                            out[offset++] = (short) (0 + baseX);
                            out[offset++] = (short) (0 + baseY);
                            out[offset++] = (short) (128 + z);
                            out[offset++] = (short) (128 + baseX);
                            out[offset++] = (short) (0 + baseY);
                            out[offset++] = (short) (128 + z);
                        }

                        // Face 1 lies on the plane x = baseX + 128, facing the next column, and it
                        // is also drawn on the last column.
                        if (this.isFaceVisible(x, y, level, 1)
                                && ((x <= mapWidth - 2
                                && this.heightMap[y][x + 1] < height)
                                || x == mapWidth - 1)) {
                            out[offset++] = (short) (128 + baseX);
                            out[offset++] = (short) (0 + baseY);
                            out[offset++] = (short) (128 + z);
                            out[offset++] = (short) (128 + baseX);
                            out[offset++] = (short) (0 + baseY);
                            out[offset++] = (short) (0 + z);
                            out[offset++] = (short) (128 + baseX);
                            out[offset++] = (short) (128 + baseY);
                            out[offset++] = (short) (128 + z);
                            out[offset++] = (short) (128 + baseX);
                            out[offset++] = (short) (128 + baseY);
                            out[offset++] = (short) (0 + z);
                        }

                        // Face 2 lies on the plane y = baseY + 128, facing the next row, and it is
                        // also drawn on the last row.
                        if (this.isFaceVisible(x, y, level, 2)
                                && ((y <= this.mapHeight - 2
                                && this.heightMap[y + 1][x] < height)
                                || y == this.mapHeight - 1)) {
                            out[offset++] = (short) (0 + baseX);
                            out[offset++] = (short) (128 + baseY);
                            out[offset++] = (short) (0 + z);
                            out[offset++] = (short) (128 + baseX);
                            out[offset++] = (short) (128 + baseY);
                            out[offset++] = (short) (0 + z);
                            out[offset++] = (short) (0 + baseX);
                            out[offset++] = (short) (128 + baseY);
                            out[offset++] = (short) (128 + z);
                            out[offset++] = (short) (128 + baseX);
                            out[offset++] = (short) (128 + baseY);
                            out[offset++] = (short) (128 + z);
                        }

                        // Face 3 lies on the plane x = baseX, facing the previous column, and it
                        // is also drawn in column 0.
                        if (this.isFaceVisible(x, y, level, 3)
                                && ((x >= 1
                                && this.heightMap[y][x - 1] < height)
                                || x == 0)) {
                            out[offset++] = (short) (0 + baseX);
                            out[offset++] = (short) (0 + baseY);
                            out[offset++] = (short) (0 + z);
                            out[offset++] = (short) (0 + baseX);
                            out[offset++] = (short) (128 + baseY);
                            out[offset++] = (short) (0 + z);
                            out[offset++] = (short) (0 + baseX);
                            out[offset++] = (short) (0 + baseY);
                            out[offset++] = (short) (128 + z);
                            out[offset++] = (short) (0 + baseX);
                            out[offset++] = (short) (128 + baseY);
                            out[offset++] = (short) (128 + z);
                        }
                    }
                }
                break;
            }

            // Ground quads ignore both slope and the visibility table and are always written, 12
            // shorts each.
            case 0:
                // flat ground: one quad at height zero
                out[offset++] = (short) (0 + baseX);
                out[offset++] = (short) (0 + baseY);
                out[offset++] = 0;
                out[offset++] = (short) (128 + baseX);
                out[offset++] = (short) (0 + baseY);
                out[offset++] = 0;
                out[offset++] = (short) (0 + baseX);
                out[offset++] = (short) (128 + baseY);
                out[offset++] = 0;
                out[offset++] = (short) (128 + baseX);
                out[offset++] = (short) (128 + baseY);
                out[offset++] = 0;
                break;

            // Walls here run from level min(height, height + slope) down to 1, and case -1
            // supplies any levels above that. Together the two cases cover levels 1 through height
            // exactly once.
            case 1: {
                // top face, then side faces for every level up to height + slope, at most height
                int topZ = (heightMap[y][x] << 7) + (slope << 7);
                if (this.isFaceVisible(x, y, heightMap[y][x], 4)) {
                    out[offset++] = (short) (0 + baseX);
                    out[offset++] = (short) (0 + baseY);
                    out[offset++] = (short) topZ;
                    out[offset++] = (short) (128 + baseX);
                    out[offset++] = (short) (0 + baseY);
                    out[offset++] = (short) topZ;
                    out[offset++] = (short) (0 + baseX);
                    out[offset++] = (short) (128 + baseY);
                    out[offset++] = (short) topZ;
                    out[offset++] = (short) (128 + baseX);
                    out[offset++] = (short) (128 + baseY);
                    out[offset++] = (short) topZ;
                }

                byte height = heightMap[y][x];
                // For a raised cell the walk starts at height + slope, or at the stored height when
                // the slope is positive: the visibility table has no row above the stored height,
                // and the slope already lifts every wall under the top face.
                for (int level = Math.min(height, height + slope); level > 0; level--) {
                    // Example: with height 3 and slope -1, the loop visits level 2 at z = 128 −
                    // 128 = 0, then level 1 at z = −128.
                    int z = (level - 1 << 7) + (slope << 7);
                    if (this.isFaceVisible(x, y, level, 0)
                            && ((y >= 1
                            && this.heightMap[y - 1][x] < height)
                            || y == 0)) {
                        out[offset++] = (short) (0 + baseX);
                        out[offset++] = (short) (0 + baseY);
                        out[offset++] = (short) (0 + z);
                        out[offset++] = (short) (128 + baseX);
                        out[offset++] = (short) (0 + baseY);
                        out[offset++] = (short) (0 + z);
                        out[offset++] = (short) (0 + baseX);
                        out[offset++] = (short) (0 + baseY);
                        out[offset++] = (short) (128 + z);
                        out[offset++] = (short) (128 + baseX);
                        out[offset++] = (short) (0 + baseY);
                        out[offset++] = (short) (128 + z);
                    }

                    if (this.isFaceVisible(x, y, level, 1)
                            && ((x <= mapWidth - 2
                            && this.heightMap[y][x + 1] < height)
                            || x == mapWidth - 1)) {
                        out[offset++] = (short) (128 + baseX);
                        out[offset++] = (short) (0 + baseY);
                        out[offset++] = (short) (0 + z);
                        out[offset++] = (short) (128 + baseX);
                        out[offset++] = (short) (128 + baseY);
                        out[offset++] = (short) (0 + z);
                        out[offset++] = (short) (128 + baseX);
                        out[offset++] = (short) (0 + baseY);
                        out[offset++] = (short) (128 + z);
                        out[offset++] = (short) (128 + baseX);
                        out[offset++] = (short) (128 + baseY);
                        out[offset++] = (short) (128 + z);
                    }

                    if (this.isFaceVisible(x, y, level, 2)
                            && ((y <= this.mapHeight - 2
                            && this.heightMap[y + 1][x] < height)
                            || y == this.mapHeight - 1)) {
                        out[offset++] = (short) (0 + baseX);
                        out[offset++] = (short) (128 + baseY);
                        out[offset++] = (short) (0 + z);
                        out[offset++] = (short) (128 + baseX);
                        out[offset++] = (short) (128 + baseY);
                        out[offset++] = (short) (0 + z);
                        out[offset++] = (short) (0 + baseX);
                        out[offset++] = (short) (128 + baseY);
                        out[offset++] = (short) (128 + z);
                        out[offset++] = (short) (128 + baseX);
                        out[offset++] = (short) (128 + baseY);
                        out[offset++] = (short) (128 + z);
                    }

                    if (this.isFaceVisible(x, y, level, 3)
                            && ((x >= 1
                            && this.heightMap[y][x - 1] < height)
                            || x == 0)) {
                        out[offset++] = (short) (0 + baseX);
                        out[offset++] = (short) (128 + baseY);
                        out[offset++] = (short) (0 + z);
                        out[offset++] = (short) (0 + baseX);
                        out[offset++] = (short) (0 + baseY);
                        out[offset++] = (short) (0 + z);
                        out[offset++] = (short) (0 + baseX);
                        out[offset++] = (short) (128 + baseY);
                        out[offset++] = (short) (128 + z);
                        out[offset++] = (short) (0 + baseX);
                        out[offset++] = (short) (0 + baseY);
                        out[offset++] = (short) (128 + z);
                    }
                }
                break;
            }

            default:
                break;
        }
        // Each emitted quad adds 12 to the offset, so the caller passes the returned value on as
        // the next write position.
        return offset;
    }

    /**
     * Writes the texture coordinates matching emitTileVertices for one cell.
     *
     * @param x cell column
     * @param y cell row
     * @param tileType 0 = flat ground quad, 1 / -1 = top face and side faces of a raised cell
     * @param out output array, U,V pairs
     * @param offset current write offset into out
     * @return write offset after all emitted UVs
     */
    private int emitTileUvs(int x, int y, int tileType, short[] out, int offset) {
        // The case split and every visibility and neighbour test must mirror emitTileVertices
        // exactly. Otherwise UVs drift onto the wrong quads in the parallel arrays.
        byte slope = this.slopeMap[y][x];

        switch (tileType) {

            case -1: {
                byte height = heightMap[y][x];
                if (this.isFaceVisible(x, y, heightMap[y][x], 4)) {
                    // The table row is fetched again for each of the 8 copied shorts, and all 8
                    // come from the same row, since the arguments do not change inside the loop.
                    for (int k = 0; k < 8; k++) {
                        out[offset++] = (short) this.tileVertexTable[this.tileIndex(x, y, height, 4)][k];
                    }
                }

                // Uses the same level > height + slope filter as case -1 of emitTileVertices.
                for (int level = height; level > 0; level--) {
                    if (level > height + slope) {
                        if (this.isFaceVisible(x, y, level, 0)
                                && ((y >= 1 && this.heightMap[y - 1][x]
                                < height) || y == 0)) {
                            for (int k = 0; k < 8; k++) {
                                out[offset++] = (short) this.tileVertexTable[this.tileIndex(x, y, level, 0)][k];
                            }
                        }

                        if (this.isFaceVisible(x, y, level, 1)
                                && ((x <= this.mapWidth - 2 && this.heightMap[y][x
                                + 1] < height) || x == this.mapWidth - 1)) {
                            for (int k = 0; k < 8; k++) {
                                out[offset++] = (short) this.tileVertexTable[this.tileIndex(x, y, level, 1)][k];
                            }
                        }

                        if (this.isFaceVisible(x, y, level, 2)
                                && ((y <= this.mapHeight - 2 && this.heightMap[y
                                + 1][x] < height) || y == this.mapHeight - 1)) {
                            for (int k = 0; k < 8; k++) {
                                out[offset++] = (short) this.tileVertexTable[this.tileIndex(x, y, level, 2)][k];
                            }
                        }

                        if (this.isFaceVisible(x, y, level, 3)
                                && ((x >= 1 && this.heightMap[y][x
                                - 1] < height) || x == 0)) {
                            for (int k = 0; k < 8; k++) {
                                out[offset++] = (short) this.tileVertexTable[this.tileIndex(x, y, level, 3)][k];
                            }
                        }
                    }
                }
                break;
            }

            case 0:
                // flat ground: UVs of the cell's own tile
                for (int k = 0; k < 8; k++) {
                    // Flat ground takes its row from tileIndexMap instead of visibilityTable,
                    // matching the unconditional ground quad.
                    out[offset++] = (short) this.tileVertexTable[this.tileIndexMap[y][x][0]][k];
                }
                break;

            case 1: {
                byte height = heightMap[y][x];
                if (this.isFaceVisible(x, y, heightMap[y][x], 4)) {
                    for (int k = 0; k < 8; k++) {
                        out[offset++] = (short) this.tileVertexTable[this.tileIndex(x, y, height, 4)][k];
                    }
                }

                // Uses the same start level as case 1 of emitTileVertices, so the UV quads follow
                // the same order.
                for (int level = Math.min(height, height + slope); level > 0; level--) {
                    if (this.isFaceVisible(x, y, level, 0)
                            && ((y >= 1 && this.heightMap[y - 1][x]
                            < height) || y == 0)) {
                        for (int k = 0; k < 8; k++) {
                            out[offset++] = (short) this.tileVertexTable[this.tileIndex(x, y, level, 0)][k];
                        }
                    }

                    if (this.isFaceVisible(x, y, level, 1)
                            && ((x <= this.mapWidth - 2 && this.heightMap[y][x
                            + 1] < height) || x == this.mapWidth - 1)) {
                        for (int k = 0; k < 8; k++) {
                            out[offset++] = (short) this.tileVertexTable[this.tileIndex(x, y, level, 1)][k];
                        }
                    }

                    if (this.isFaceVisible(x, y, level, 2)
                            && ((y <= this.mapHeight - 2 && this.heightMap[y
                            + 1][x] < height) || y == this.mapHeight - 1)) {
                        for (int k = 0; k < 8; k++) {
                            out[offset++] = (short) this.tileVertexTable[this.tileIndex(x, y, level, 2)][k];
                        }
                    }

                    if (this.isFaceVisible(x, y, level, 3)
                            && ((x >= 1 && this.heightMap[y][x
                            - 1] < height) || x == 0)) {
                        for (int k = 0; k < 8; k++) {
                            out[offset++] = (short) this.tileVertexTable[this.tileIndex(x, y, level, 3)][k];
                        }
                    }
                }
                break;
            }

            default:
                break;
        }
        // Each emitted quad adds 8 to the offset.
        return offset;
    }

    /**
     * prepare terrain buffers based on current map and state
     */
    public final void rebuildBuffers() {
        // Counts, over the whole map and not just the view, a top face plus 4 walls per level for
        // every cell with positive height.
        int raisedCount = 0;

        int row;
        for (row = 0; row < mapHeight; ++row) {
            for (int col = 0; col < mapWidth; ++col) {
                if (heightMap[row][col] > 0) {
                    // Example: a cell of height 2 adds 1 + 2 × 4 = 9 quads.
                    raisedCount += 1 + heightMap[row][col] * 4;
                }
            }
        }

        // A second, identical count reserves room for the second raised pass, since buildMesh runs
        // both emit cases on each raised cell.
        int raisedCount2 = 0;
        for (row = 0; row < this.mapHeight; ++row) {
            for (int col = 0; col < this.mapWidth; ++col) {
                if (heightMap[row][col] > 0) {
                    raisedCount2 += 1 + heightMap[row][col] * 4;
                }
            }
        }

        // 88 is the 8 × 11 view window of ground quads. Example: with a single cell of height 2,
        // the total is 88 + 9 + 9 = 106 quads, giving 1272 position shorts, 848 UV shorts, 424
        // vertices and 106 strips.
        this.terrainPositions = new short[12 * (88 + raisedCount + raisedCount2)];
        this.terrainTexCoords = new short[8 * (88 + raisedCount + raisedCount2)];
        this.terrainVertexCount = this.terrainPositions.length / 3;
        // One strip per quad, because each strip length is 4.
        this.terrainStripLengths = new int[this.terrainVertexCount / 4];

        for (int i = 0; i < this.terrainStripLengths.length; ++i) {
            this.terrainStripLengths[i] = 4;
        }
        // The draw arrays take the whole count, never fewer than the constructor's 10480
        // vertices, and the strips cover the quads of the position array.
        terrainVertices = new VertexArray(Math.max(this.terrainVertexCount, 10480), 3, 2);
        terrainUvs = new VertexArray(Math.max(this.terrainVertexCount, 10480), 2, 2);
        terrainStrips = new TriangleStripArray(0, this.terrainStripLengths);

        // Blanks the first 10480 vertices from the zero-filled scratch. The UV array reads only
        // 20960 of the scratch's 31440 shorts.
        terrainVertices.set(0, 10480, this.vertexScratch);
        terrainUvs.set(0, 10480, this.vertexScratch);
        // With a null marker list, overlayCount stays 0, so neither buildMesh nor render touches
        // the overlay.
        overlayCount = 0;
        if (this.state.markers != null) {
            // markers holds x,y pairs, and one quad is reserved per element: the two crossed quads
            // of each marker.
            overlayCount = this.state.markers.length;
            // An empty marker list skips reallocation, but the blanking below still runs on the
            // overlay arrays already held.
            if (overlayCount > 0) {
                overlayPositions = new short[12 * overlayCount];
                overlayTexCoords = new short[8 * overlayCount];
                overlayVertexCount = this.overlayPositions.length / 3;
                // One strip per reserved quad. For example, 3 markers give 6 elements, 6 quads, 24
                // vertices and 6 strips.
                overlayStripLengths = new int[overlayVertexCount / 4];

                for (int i = 0; i < overlayStripLengths.length; ++i) {
                    overlayStripLengths[i] = 4;
                }
                // Never smaller than 184 vertices, so the 184-vertex blanking below always fits.
                overlayVertices = new VertexArray(Math.max(overlayVertexCount, 184), 3, 2);
                overlayUvs = new VertexArray(Math.max(overlayVertexCount, 184), 2, 2);
                overlayStrips = new TriangleStripArray(0, overlayStripLengths);
            }

            overlayVertices.set(0, 184, this.overlayScratch);
            overlayUvs.set(0, 184, this.overlayScratch);
        }
    }

    /**
     * build geometry for the visible area (8 columns by 11 rows from the view origin)
     */
    public final void buildMesh() {
        // Both write offsets restart at 0, so each build overwrites the previous frame's data from
        // the start.
        this.quadCount = 0;
        int posOffset = 0;
        int uvOffset = 0;

        // The window is 11 rows by 8 columns from (viewX, viewY), clipped at the map's far edges.
        // For example, viewY 20 on a 25-row map visits only rows 20 to 24.
        for (int row = state.viewY; row < state.viewY + 11 && row < mapHeight; ++row) {
            for (int col = state.viewX; col < state.viewX + 8 && col < mapWidth; ++col) {
                // All ground quads are written first, so they come before any raised geometry in
                // the arrays.
                if (heightMap[row][col] == 0) {
                    posOffset = this.emitTileVertices(col, row, 0, this.terrainPositions, posOffset);
                    uvOffset = this.emitTileUvs(col, row, 0, this.terrainTexCoords, uvOffset);
                    ++this.quadCount;
                }
            }
        }

        for (int row = state.viewY; row < state.viewY + 11 && row < this.mapHeight; ++row) {
            for (int col = state.viewX; col < state.viewX + 8 && col < this.mapWidth; ++col) {
                // Cells holding -128 match no pass at all, so they produce no geometry. Negative
                // heights other than -128 pass this test but only get top faces.
                if ((heightMap[row][col] > 0
                        || heightMap[row][col] < 0)
                        && heightMap[row][col] != -128) {
                    // Case 1 writes the top face and the lower walls.
                    posOffset = this.emitTileVertices(col, row, 1, this.terrainPositions, posOffset);
                    uvOffset = this.emitTileUvs(col, row, 1, this.terrainTexCoords, uvOffset);
                    ++this.quadCount;
                }
            }
        }

        for (int row = state.viewY; row < state.viewY + 11 && row < this.mapHeight; ++row) {
            for (int col = state.viewX; col < state.viewX + 8 && col < this.mapWidth; ++col) {
                if ((heightMap[row][col] > 0
                        || heightMap[row][col] < 0)
                        && heightMap[row][col] != -128) {
                    // Case -1 writes the top face again, plus the walls above height + slope.
                    posOffset = this.emitTileVertices(col, row, -1, this.terrainPositions, posOffset);
                    uvOffset = this.emitTileUvs(col, row, -1, this.terrainTexCoords, uvOffset);
                    ++this.quadCount;
                }
            }
        }

        // The tail past this frame's quads is cleared, so quads an earlier build left there are
        // not uploaded again.
        for (int i = posOffset; i < this.terrainPositions.length; i++) {
            this.terrainPositions[i] = 0;
        }
        for (int i = uvOffset; i < this.terrainTexCoords.length; i++) {
            this.terrainTexCoords[i] = 0;
        }

        // Reads state.markers again, so the list must still be the one rebuildBuffers sized the
        // overlay arrays from.
        if (this.overlayCount > 0) {
            // Indices are short, which is enough for the overlay array sizes used here.
            short posIndex = 0;
            short uvIndex = 0;
            // markers are stored as (x, y) pairs; each visible one gets two crossed quads
            for (int m = 0; m < state.markers.length; m += 2) {
                // Only markers inside the same 8 × 11 window as the terrain get quads, and hidden
                // markers leave their reserved slots for the zeroed tail.
                if (state.markers[m] >= state.viewX
                        && state.markers[m] < state.viewX + 8
                        && state.markers[m + 1] >= state.viewY
                        && state.markers[m + 1] < state.viewY + 11) {
                    // Example: a marker at (5, 7) gives markerX 640 and markerY 896.
                    short markerX = (short) (state.markers[m] << 7);
                    short markerY = (short) (state.markers[m + 1] << 7);
                    // The first upright quad runs diagonally from the cell corner to (+100, +100),
                    // alternating top vertices at z 200 with bottom vertices at z 0 in strip
                    // order.
                    this.overlayPositions[posIndex++] = markerX;
                    this.overlayPositions[posIndex++] = markerY;
                    this.overlayPositions[posIndex++] = 200;
                    this.overlayPositions[posIndex++] = markerX;
                    this.overlayPositions[posIndex++] = markerY;
                    this.overlayPositions[posIndex++] = 0;
                    this.overlayPositions[posIndex++] = (short) (markerX + 100);
                    this.overlayPositions[posIndex++] = (short) (markerY + 100);
                    this.overlayPositions[posIndex++] = 200;
                    this.overlayPositions[posIndex++] = (short) (markerX + 100);
                    this.overlayPositions[posIndex++] = (short) (markerY + 100);
                    this.overlayPositions[posIndex++] = 0;
                    // The second quad crosses the first along the other diagonal, from (x, y +
                    // 100) to (x + 100, y).
                    this.overlayPositions[posIndex++] = markerX;
                    this.overlayPositions[posIndex++] = (short) (markerY + 100);
                    this.overlayPositions[posIndex++] = 200;
                    this.overlayPositions[posIndex++] = markerX;
                    this.overlayPositions[posIndex++] = (short) (markerY + 100);
                    this.overlayPositions[posIndex++] = 0;
                    this.overlayPositions[posIndex++] = (short) (markerX + 100);
                    this.overlayPositions[posIndex++] = markerY;
                    this.overlayPositions[posIndex++] = 200;
                    this.overlayPositions[posIndex++] = (short) (markerX + 100);
                    this.overlayPositions[posIndex++] = markerY;
                    this.overlayPositions[posIndex++] = 0;
                    // With the 1/256 UV scale, U runs from 0 to 31/256 (about 0.121) and V from
                    // 191/256 to 255/256 (about 0.746 to 0.996), and both quads reuse the same 8
                    // values.
                    this.overlayTexCoords[uvIndex++] = 0;
                    this.overlayTexCoords[uvIndex++] = 191;
                    this.overlayTexCoords[uvIndex++] = 0;
                    this.overlayTexCoords[uvIndex++] = 255;
                    this.overlayTexCoords[uvIndex++] = 31;
                    this.overlayTexCoords[uvIndex++] = 191;
                    this.overlayTexCoords[uvIndex++] = 31;
                    this.overlayTexCoords[uvIndex++] = 255;
                    this.overlayTexCoords[uvIndex++] = 0;
                    this.overlayTexCoords[uvIndex++] = 191;
                    this.overlayTexCoords[uvIndex++] = 0;
                    this.overlayTexCoords[uvIndex++] = 255;
                    this.overlayTexCoords[uvIndex++] = 31;
                    this.overlayTexCoords[uvIndex++] = 191;
                    this.overlayTexCoords[uvIndex++] = 31;
                    this.overlayTexCoords[uvIndex++] = 255;
                    this.quadCount += 2;
                }
            }
            // Blanks the slots of markers outside the view and any stale data, in the same way as
            // the terrain tail.
            for (int i = posIndex; i < this.overlayPositions.length; i++) {
                this.overlayPositions[i] = 0;
            }
            for (int i = uvIndex; i < this.overlayTexCoords.length; i++) {
                this.overlayTexCoords[i] = 0;
            }
        }

        // Any exception from the uploads is printed and swallowed, so the buffers may keep the
        // previous frame's arrays.
        try {
            // The whole array is loaded every frame, including the unwritten tail slots, which
            // hold zeros. The strip array is the one rebuildBuffers made for it.
            terrainVertices.set(0, this.terrainVertexCount, this.terrainPositions);
            terrainUvs.set(0, this.terrainVertexCount, this.terrainTexCoords);
            // A scale of 1.0 with a null bias uses the short coordinates as they are, so one cell
            // is 128 units.
            terrainBuffer.setPositions(terrainVertices, 1.0F, null);
            // A scale of 1/256 maps short UVs to texture space. For example, 128 becomes 0.5 and
            // 256 becomes 1.0.
            terrainBuffer.setTexCoords(0, terrainUvs, 0.00390625F, null);
            if (this.overlayCount > 0) {
                // Uploads all reserved overlay vertices, with hidden marker slots zeroed.
                overlayVertices.set(0, this.overlayVertexCount, this.overlayPositions);
                overlayUvs.set(0, this.overlayVertexCount, this.overlayTexCoords);
                overlayBuffer.setPositions(overlayVertices, 1.0F, null);
                overlayBuffer.setTexCoords(0, overlayUvs, 0.00390625F, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * render terrain strips through 3D graphics
     *
     * @param graphics Graphics3D instance
     */
    public final void render(Graphics3D graphics) {
        try {
            // Nothing is drawn until a build has counted at least one cell or marker. The overlay
            // is drawn only after the terrain, inside the same test.
            if (this.quadCount > 0) {
                // Draws with the canvas singleton's shared appearance and no transform.
                graphics.render(terrainBuffer, terrainStrips, GameCanvas.getInstance().appearance, null);
                if (this.overlayCount > 0) {
                    // The overlay is drawn with compositingMode, then altCompositingMode is put back, so later
                    // draws through the shared appearance stay unblended.
                    GameCanvas.getInstance().appearance.setCompositingMode(GameCanvas.getInstance().compositingMode);
                    graphics.render(overlayBuffer, overlayStrips, GameCanvas.getInstance().appearance, null);
                    GameCanvas.getInstance().appearance.setCompositingMode(GameCanvas.getInstance().altCompositingMode);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * null out all vertex / UV arrays for mesh recycling
     */
    public final void releaseBuffers() {
        // Passing null detaches the arrays from the vertex buffers. Because the arrays here are
        // nulled, buildMesh cannot run again until rebuildBuffers reallocates them.
        terrainBuffer.setPositions(null, 0.0F, null);
        terrainBuffer.setTexCoords(0, null, 0.0F, null);
        this.terrainPositions = null;
        this.terrainTexCoords = null;
        overlayBuffer.setPositions(null, 0.0F, null);
        overlayBuffer.setTexCoords(0, null, 0.0F, null);
        this.overlayPositions = null;
        this.overlayTexCoords = null;
    }
}
