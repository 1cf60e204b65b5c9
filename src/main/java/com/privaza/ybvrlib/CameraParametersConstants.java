package com.privaza.ybvrlib;

/**
 * Maps a view direction to a viewport of the camera. Rows split the pitch, shifted by 90, into 16 bands of 22.5
 * degrees (row 0 looks straight up, rows 3-4 at the horizon, row 8 straight down); columns split the yaw into 16
 * sectors of 22.5 degrees from the front. viewportMap_16 gives the viewport, 0..17, whose direction in the shader's
 * viewport layout is nearest to the middle of each cell: 4 front, 0 right, 5 back, 1 left, 6/8/7/9 the diagonals
 * between them, 10/12/14/16 those four tilted up, 11/13/15/17 tilted down, 2 up and 3 down. A camera with a single
 * viewport uses viewportMap_1.
 */
public class CameraParametersConstants {

    public static final int[][] viewportMap_1 = new int[16][16];

    public static final int[][] viewportMap_16 = {
            { 2,  2,  2,  2,  2,  2,  2,  2,  2,  2,  2,  2,  2,  2,  2,  2},
            {10, 10, 12, 12, 12, 12, 14, 14, 14, 14, 16, 16, 16, 16, 10, 10},
            {10, 10, 12, 12, 12, 12, 14, 14, 14, 14, 16, 16, 16, 16, 10, 10},
            { 4,  6,  6,  0,  0,  8,  8,  5,  5,  7,  7,  1,  1,  9,  9,  4},
            { 4,  6,  6,  0,  0,  8,  8,  5,  5,  7,  7,  1,  1,  9,  9,  4},
            {11, 11, 13, 13, 13, 13, 15, 15, 15, 15, 17, 17, 17, 17, 11, 11},
            {11, 11, 13, 13, 13, 13, 15, 15, 15, 15, 17, 17, 17, 17, 11, 11},
            { 3,  3,  3,  3,  3,  3,  3,  3,  3,  3,  3,  3,  3,  3,  3,  3},
            { 3,  3,  3,  3,  3,  3,  3,  3,  3,  3,  3,  3,  3,  3,  3,  3},
            {15, 15, 17, 17, 17, 17, 11, 11, 11, 11, 13, 13, 13, 13, 15, 15},
            {15, 15, 17, 17, 17, 17, 11, 11, 11, 11, 13, 13, 13, 13, 15, 15},
            { 5,  7,  7,  1,  1,  9,  9,  4,  4,  6,  6,  0,  0,  8,  8,  5},
            { 5,  7,  7,  1,  1,  9,  9,  4,  4,  6,  6,  0,  0,  8,  8,  5},
            {14, 14, 16, 16, 16, 16, 10, 10, 10, 10, 12, 12, 12, 12, 14, 14},
            {14, 14, 16, 16, 16, 16, 10, 10, 10, 10, 12, 12, 12, 12, 14, 14},
            { 2,  2,  2,  2,  2,  2,  2,  2,  2,  2,  2,  2,  2,  2,  2,  2}
    };
}
