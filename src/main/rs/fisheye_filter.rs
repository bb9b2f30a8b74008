// Still-image fisheye filters, loaded by FisheyeFilter.java. Per filter_code it does what the GL
// filter does: 1 FisheyeFogFilter, 2 FisheyeGrayscaleFilter, 3 FisheyeBorderFilter,
// 4 FisheyeFilter2 (sketch tiles from the texture), 5 FisheyeGradingFilter; others only warp.
// The still image is square and centred, so the GL scales are 1 and the disc's radius is 0.5.
#pragma version(1)
#pragma rs java_package_name(cameraapp.fisheyecamera)

float parameter;            // slot 0
float4 bcg_color;           // slot 1
rs_allocation input;        // slot 2
rs_allocation texture;      // slot 3

static int code;
static bool preserved;
static float sketch_scale;
static const float4 gray_unit = {0.299f, 0.587f, 0.114f, 0.f};

void setParams(float radius, float r, float g, float b, float a, int filter_code, bool isPreserved, float scaleFactor) {
    parameter = radius;
    bcg_color = (float4){r, g, b, a};
    code = filter_code;
    preserved = isPreserved;
    sketch_scale = scaleFactor;
}

static float4 sample(rs_allocation a, float2 p) {
    int w = rsAllocationGetDimX(a), h = rsAllocationGetDimY(a);
    return rsUnpackColor8888(rsGetElementAt_uchar4(a, clamp((int)(p.x * w), 0, w - 1), clamp((int)(p.y * h), 0, h - 1)));
}

// The grey of the sketch tile in quadrant (qx, qy) of the texture at pixel position pos.
static float tile_gray(float2 pos, int qx, int qy) {
    int hw = rsAllocationGetDimX(texture) / 2, hh = rsAllocationGetDimY(texture) / 2;
    uchar4 c = rsGetElementAt_uchar4(texture, (int)pos.x % hw + qx * hw, (int)pos.y % hh + qy * hh);
    return dot(rsUnpackColor8888(c), gray_unit);
}

// The weight of the image between t = edge (1) and the rim at t = 0.98 (0).
static float fog_weight(float t, float edge) {
    float f = (0.98f - t) / (0.98f - edge);
    return sqrt(1.f - (1.f - f) * (1.f - f));
}

static float4 fog(float4 bg, float4 out_color, float t, float edge) {
    return t > edge ? mix(bg, out_color, fog_weight(t, edge)) : out_color;
}

uchar4 RS_KERNEL root(uint32_t x, uint32_t y) {
    float w = rsAllocationGetDimX(input), h = rsAllocationGetDimY(input);
    float4 bg = preserved ? (float4){0.f, 0.f, 0.f, 0.f} : bcg_color;
    float2 dr = (float2){(x + 0.5f) / w, (y + 0.5f) / h} - 0.5f;
    float d = length(dr);
    float t = d / 0.5f;
    if (t > 0.98f) return rsPackColorTo8888(bg);
    if (fabs(parameter) >= 0.07f) {
        bool extens = parameter > 0.f;
        float tPar = fabs(0.25f * parameter);
        float newR = 0.25f / tPar + 0.5f * tPar;
        float k = 0.70710678f * (0.25f / tPar - 0.5f * tPar);
        float2 newC = 0.5f + (extens ? (float2){-k, k} : (float2){k, -k});
        d = 0.5f * (newC.y + (extens ? -1.f : 1.f) * sqrt(newR * newR - (t - newC.x) * (t - newC.x)));
    }
    float2 r = t > 0.f ? 0.5f + dr / length(dr) * d : dr + 0.5f;
    float4 c = sample(input, r);
    float gray = dot(c, gray_unit);
    float4 out = c;
    if (code == 1) {
        out = fog(bg, c, t, 0.93f);
    } else if (code == 2) {
        out = fog(bg, (float4){gray, gray, gray, 1.f}, t, 0.88f);
    } else if (code == 3 && t > 0.88f) {
        float f = fog_weight(t, 0.88f);
        out = c * f + (float4){0.129f, 0.588f, 0.9529f, 0.f} * (1.f - f);
        out.a = 1.f;
    } else if (code == 4) {
        float2 pos = r * (float2){w, h} / sketch_scale;
        if (gray < 0.03f) out = (float4){0.f, 0.f, 0.f, 1.f};
        else if (gray < 0.12f) out = c + (tile_gray(pos, 1, 1) - gray);
        else if (gray < 0.3f) out = c + (tile_gray(pos, 0, 1) - gray);
        else if (gray < 0.5f) out = c + (tile_gray(pos, 1, 0) - gray);
        else if (gray < 0.63f) out = c + (tile_gray(pos, 0, 0) - gray);
        else out = 1.f;
        out = fog(bg, out, t, 0.93f);
    } else if (code == 5) {
        out = gray < 0.2f ? (float4){0.f, 0.3f, 0.25f, 1.f} : gray < 0.35f ? (float4){0.72f, 0.11f, 0.11f, 1.f} : (float4){0.957f, 1.f, 0.506f, 1.f};
        out = fog(bg, out, t, 0.93f);
    }
    return rsPackColorTo8888(clamp(out, 0.f, 1.f));
}
