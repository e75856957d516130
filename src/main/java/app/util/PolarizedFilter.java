package app.util;

import android.opengl.GLES20;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

/**
 * A polarising-lens look: deeper contrast, richer colours and darker, bluer light tones (skies).
 * The strength runs from 0 (no change) to 100.
 */
public class PolarizedFilter extends GPUImageFilter {

    public static final String POLARIZED_FRAGMENT_SHADER = ""
            + "varying highp vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "uniform lowp float strength;\n"
            + "const mediump vec3 luminanceWeighting = vec3(0.2125, 0.7154, 0.0721);\n"
            + "void main()\n"
            + "{\n"
            + "    lowp vec4 color = texture2D(inputImageTexture, textureCoordinate);\n"
            + "    lowp float luminance = dot(color.rgb, luminanceWeighting);\n"
            + "    lowp vec3 saturated = mix(vec3(luminance), color.rgb, 1.0 + strength);\n"
            + "    lowp vec3 contrasted = (saturated - 0.5) * (1.0 + 0.5 * strength) + 0.5;\n"
            + "    lowp float sky = clamp(color.b - max(color.r, color.g), 0.0, 1.0);\n"
            + "    contrasted -= vec3(0.25, 0.15, 0.0) * sky * strength;\n"
            + "    gl_FragColor = vec4(clamp(contrasted, 0.0, 1.0), color.a);\n"
            + "}";

    private float strength;
    private int strengthLocation;

    public PolarizedFilter() {
        super(NO_FILTER_VERTEX_SHADER, POLARIZED_FRAGMENT_SHADER);
        strength = 0f;
    }

    @Override
    public void onInit() {
        super.onInit();
        strengthLocation = GLES20.glGetUniformLocation(getProgram(), "strength");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        setStrength(strength);
    }

    /** Strength from 0 to 100. */
    public void setStrength(float strength) {
        this.strength = strength;
        setFloat(strengthLocation, strength / 100f);
    }
}
