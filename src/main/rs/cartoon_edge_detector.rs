// Second pass of the still sketch filter, loaded by CartoonEdgeFilter.java: what SketchFilter's
// second shader does. Sobel edges go black, other pixels snap to grey bands, the rim gets the
// background colour (none when flag is set).
#pragma version(1)
#pragma rs java_package_name(cameraapp.fisheyecamera)

rs_allocation input;        // slot 0

static float4 bcg_color;
static bool preserved;

void setEdgeParams(float r, float g, float b, float a, bool flag) {
    bcg_color = (float4){r, g, b, a};
    preserved = flag;
}

static float4 at(int x, int y) {
    int w = rsAllocationGetDimX(input), h = rsAllocationGetDimY(input);
    return rsUnpackColor8888(rsGetElementAt_uchar4(input, clamp(x, 0, w - 1), clamp(y, 0, h - 1)));
}

uchar4 RS_KERNEL root(uint32_t x, uint32_t y) {
    float w = rsAllocationGetDimX(input), h = rsAllocationGetDimY(input);
    float2 dr = (float2){(x + 0.5f) / w, (y + 0.5f) / h} - 0.5f;
    if (length(dr) / 0.5f > 0.98f) return rsPackColorTo8888(preserved ? (float4){0.f, 0.f, 0.f, 0.f} : bcg_color);
    int i = x, j = y;
    float4 tl = at(i - 1, j - 1), t = at(i, j - 1), tr = at(i + 1, j - 1);
    float4 l = at(i - 1, j), c = at(i, j), r = at(i + 1, j);
    float4 bl = at(i - 1, j + 1), b = at(i, j + 1), br = at(i + 1, j + 1);
    float4 hs = -tl - 2.f * t - tr + bl + 2.f * b + br;
    float4 vs = -bl - 2.f * l - tl + br + 2.f * r + tr;
    if (length((float2){hs.r, vs.r}) > 0.35f || length((float2){hs.g, vs.g}) > 0.35f || length((float2){hs.b, vs.b}) > 0.35f)
        return rsPackColorTo8888((float4){0.f, 0.f, 0.f, 1.f});
    float gray = dot(c, (float4){0.299f, 0.587f, 0.114f, 0.f});
    float band = gray < 0.05f ? 0.05f : gray < 0.15f ? 0.2f : gray < 0.3f ? 0.4f : gray < 0.5f ? 0.7f : gray < 0.6f ? 0.8f : 0.9f;
    float4 out = gray < 1.f ? c + (band - gray) : (float4){1.f, 1.f, 1.f, 1.f};
    return rsPackColorTo8888(clamp(out, 0.f, 1.f));
}
