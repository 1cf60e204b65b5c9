/*
 * Keeps one process-wide manager that turns a list of GeometryID values into mesh objects,
 * compiles one shader program shared by all of them, and draws every mesh each frame. Calls go
 * create, buildGeometries, setupProgram on a thread with a current GL context, then draw once per
 * frame and release at the end. setupProgram and draw both read the map that buildGeometries
 * fills. The colour and id uniforms for each geometry live in the static GeometryPresets.allStyles
 * list; setupProgram writes their locations and draw reads them back.
 */
package com.privaza.sdksupport.geometry;

import android.opengl.GLES11Ext;
import android.opengl.GLES30;

import com.privaza.sdksupport.camera.control.GLUtils2;
import com.privaza.sdksupport.videoplayer.ControlRoomConfig;
import com.privaza.ybvrlib.GeometryID;
import com.privaza.ybvrlib.YBVRLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class GeometryManager {

    private static GeometryManager instance;
    private ControlRoomConfig config;

    /** The positions of the vertex attributes. */
    private int positionAttribLocation = 0;
    private int texCoordsAttribLocation = 1;
    private int colorAttribLocation = 2;
    private int vertexTypeAttribLocation = 3;

    /** The OpenGL handles to the program. */
    private int programId;

    private int mvpMatrixLocation;

    private Map<GeometryID, BaseGeometry> geometriesById;

    /**
     * Listeners are called in the order they were added, on the thread that runs buildGeometries,
     * and one added twice is called twice.
     */
    private ArrayList<GeometryReadyListener> readyListeners = new ArrayList<>();

    public void addReadyListener(GeometryReadyListener listener) {
        readyListeners.add(listener);
    }

    public interface GeometryReadyListener {
        void onGeometriesBuilt();
    }

    private GeometryManager(ControlRoomConfig config) {
        this.config = config;
    }

    /**
     * Returns null until create has run, and again after release.
     */
    public static GeometryManager getInstance() {
        return instance;
    }

    public BaseGeometry getGeometry(GeometryID id) {
        return this.geometriesById != null ? geometriesById.get(id) : null;
    }
    /**
     * Only the first call builds the manager; a later call while an instance exists returns that
     * instance and ignores the new config.
     */
    public static GeometryManager create(ControlRoomConfig config) {
        if (instance == null) {
            instance = new GeometryManager(config);
        }

        return instance;
    }

    public void buildGeometries(ArrayList<GeometryID> geometries) {
        YBVRLog.log("GeometryManager-","building "+ geometries.size() + " geometries...");
        // A fresh map is made on each call, so geometries from an earlier build are no longer
        // reachable from the manager.
        this.geometriesById = new HashMap<>();

        for (GeometryID geometryType : geometries) {
            // A duplicate id in the list finds its entry here and is built only once.
            BaseGeometry geometry = geometriesById.get(geometryType);
            if(geometry == null) {
                switch (geometryType) {
                    case Equirectangular:
                        geometry = new EquirectangularGeometry();
                        break;
                    case APP:
                        geometry = new FullSphere();
                        break;
                    case Equidome:
                        geometry = new LowSphere();
                        break;
                    case CM180:
                        geometry = new CM180Geometry();
                        break;
                    case ACME:
                        geometry = new ACMEGeometry();
                        break;
                    case ACM:
                        geometry = new AcmGeometryBuilder();
                        break;
                    case AP3:
                        geometry = new CappedSphere();
                        break;
                    case CM32:
                        geometry = new Cm32GeometryBuilder();
                        break;
                    case APPE:
                        geometry = new AppeGeometry();
                        break;
                    case ControlRoom:
                        geometry = new ControlRoomGeometry(this.config);
                        break;
                    default:
                        // Any id without its own case becomes a PlaneGeometry unless a Plane entry
                        // is already in the map; in that case geometry stays null and the id gets
                        // no mesh.
                        if(geometriesById.get(GeometryID.Plane) == null) {
                            geometry = new PlaneGeometry();
                        }
                        break;
                }

                if(geometry != null) {
                    geometriesById.put(geometryType, geometry);

                    // The first geometry stored becomes the default, and its id is read from the
                    // geometry's own geometryType rather than from the list entry.
                    if(geometriesById.size() == 1) {
                        defaultGeometryId = geometry.geometryType;
                        defaultGeometryColor = geometry.style.getColor();
                        YBVRLog.log("GeometryManager-", "default geometry: " + geometry.geometryType);
                    }
                }
            }
        }

        //build actual geometries (positions, indices and tex coords)
        for(BaseGeometry geometry : geometriesById.values()) {
            // HashMap iteration order is unspecified, so meshes are built, and later drawn, in no
            // fixed relation to the list order.
            geometry.buildPositions();
            geometry.buildTexCoords();

            // Four floats per vertex are all set to the style colour, so this attribute is one
            // flat colour per mesh; the array size relies on the vertexCount set in each
            // constructor.
            geometry.vertexColors = new float[geometry.vertexCount * 4];//rgba
            for (int vertIndex = 0; vertIndex < geometry.vertexCount; vertIndex++) {
                geometry.vertexColors[vertIndex* 4+0] = geometry.style.getColor()[0];
                geometry.vertexColors[vertIndex* 4+1] = geometry.style.getColor()[1];
                geometry.vertexColors[vertIndex* 4+2] = geometry.style.getColor()[2];
                geometry.vertexColors[vertIndex* 4+3] = geometry.style.getColor()[3];
            }

            YBVRLog.log("GeometryBuilder-", geometry.geometryType.toString() + "geometry colors created!");

            geometry.initVertexLayers();
            geometry.buildIndices();
        }

        //tell anyone who's listening that the geometries have been built
        for (GeometryReadyListener listener : this.readyListeners) {
            // Listeners run only after every mesh has its positions, texture coordinates, colours,
            // layers and indices.
            listener.onGeometriesBuilt();
        }
    }

    //uniform locations
    private int textureId;
    private int textureLocation;
    private int crScrollMatrixLocation;
    private int geometrySideLocation;
    private int defaultGeometryIdLocation;
    private int defaultGeometryColorLocation;
    private int gammaLocation;

    private GeometryID defaultGeometryId; //the first geometry built
    private float[] defaultGeometryColor; //the color of the default geometry

    /**
     * buildGeometries must have run first, because the loops here read geometriesById; every mesh
     * uploads its buffers before the program is created.
     */
    public void setupProgram(int textureId) {
        this.textureId = textureId;

        for (BaseGeometry geometry: geometriesById.values()) {
            geometry.uploadBuffers();
        }

        //the GLSL shader sources
        final String[] vertexShaderSourceLines = ShaderSource.vertexShaderSource;
        final String[] fragmentShaderSourceLines = ShaderSource.fragmentShaderSource;
        GLUtils2.checkGlError();

        // Load the vertex/fragment shaders.
        final int vertexShaderId = GLUtils2.compileShader(vertexShaderSourceLines, true);
        // The boolean selects the shader stage: true is passed with the vertex source and false
        // with the fragment source.
        final int fragmentShaderId = GLUtils2.compileShader( fragmentShaderSourceLines, false);

        //a "program" is an OpenGL ES object that contains the shader code that you want to use for drawing a geometry
        int programId = GLES30.glCreateProgram();             // Create empty program OpenGL ES Program
        if (programId != 0) {
            GLES30.glAttachShader(programId, vertexShaderId);   // Add the vertex shader to program
            GLES30.glAttachShader(programId, fragmentShaderId); // Add the fragment shader to program
        }
        GLUtils2.checkGlError();

        // Bind the shader attributes
        this.programId = programId;//hold onto this for later
        // The default locations 0 to 3 are bound to the shader inputs by name. GL applies
        // glBindAttribLocation only at the next link, which is why these calls precede
        // glLinkProgram.
        GLES30.glBindAttribLocation(programId, positionAttribLocation, "aPosition");
        GLES30.glBindAttribLocation(this.programId, texCoordsAttribLocation, "aTexCoords");
        GLES30.glBindAttribLocation(this.programId, colorAttribLocation, "aColor");
        GLES30.glBindAttribLocation(this.programId, vertexTypeAttribLocation, "aVertexType");

        GLUtils2.checkGlError();
        //this call is needed to bind attribute locations above
        GLES30.glLinkProgram(programId); // Creates OpenGL ES program executables
        // Deleting the shaders after linking only flags them for deletion; GL frees them once they
        // are detached, and the linked program keeps working.
        GLES30.glDeleteShader(vertexShaderId);
        GLES30.glDeleteShader(fragmentShaderId);

        final int[] linkStatus = new int[1];
        GLES30.glGetProgramiv(programId, GLES30.GL_LINK_STATUS, linkStatus, 0);
        // A failed link throws with the GL info log, so none of the locations below are queried.
        if (linkStatus[0] != GLES30.GL_TRUE) {
            final String programGlInfoLog = "Unable to link shader program: \n" + GLES30.glGetProgramInfoLog(programId);
            throw new RuntimeException(programGlInfoLog);
        }
        GLUtils2.checkGlError();
        GLUtils2.checkGlError();

        // Look up the attribute and uniform locations.
        this.positionAttribLocation = GLUtils2.getAttribLocation(programId, "aPosition");
        this.texCoordsAttribLocation = GLUtils2.getAttribLocation(programId, "aTexCoords");
        this.colorAttribLocation = GLUtils2.getAttribLocation(programId, "aColor");
        this.vertexTypeAttribLocation = GLUtils2.getAttribLocation(programId, "aVertexType");

        // Attribute and uniform locations are read again after linking; GL reports -1 for a name
        // the linked program does not use, and draw skips any uniform whose location is -1.
        this.mvpMatrixLocation = GLUtils2.getUniformLocation(programId, "uMvpMatrix");
        this.textureLocation = GLUtils2.getUniformLocation(programId, "uTexture");
        this.crScrollMatrixLocation = GLUtils2.getUniformLocation(programId, "uCRScrollMatrix");
        this.geometrySideLocation = GLUtils2.getUniformLocation(programId, "uGeometrySide");
        this.defaultGeometryIdLocation = GLUtils2.getUniformLocation(programId, "uDefaultGeometryID");
        this.defaultGeometryColorLocation = GLUtils2.getUniformLocation(programId, "uDefaultGeometryColor");
        this.gammaLocation = GLUtils2.getUniformLocation(programId, "uGamma");

        //install the color uniforms for every geometry
        for (GeometryColorUniform geom : GeometryPresets.allStyles) {
            // These writes go into the shared GeometryPresets.allStyles objects, whose names take
            // the form u<ID>Color and u<ID>ID, and draw reads them back each frame.
            geom.colorLocation = GLUtils2.getUniformLocation(this.programId, geom.getColorUniformName());
            geom.idLocation = GLUtils2.getUniformLocation(this.programId, geom.getIdUniformName());
        }

        //bind all geometry vertex attribs to the program so that draw() will 'just work'
        for (BaseGeometry geometry: geometriesById.values()) {
            // Each mesh receives the locations read after linking, so its vertex array matches
            // this program's inputs.
            geometry.setupVertexArray(positionAttribLocation, texCoordsAttribLocation, colorAttribLocation, vertexTypeAttribLocation);
        }
    }

    public void draw(float[] mvpMatrix, float[] crScrollMatrix) {
        // Add program to OpenGL ES environment
        GLES30.glUseProgram(programId);
        GLUtils2.checkGlError();

        // Every uniform is set again on each frame and skipped when its location is -1; the
        // geometry side is fixed at 10.0 and gamma at 1.0.
        if(this.mvpMatrixLocation != -1) GLES30.glUniformMatrix4fv(mvpMatrixLocation, 1, false, mvpMatrix, 0);
        if(this.crScrollMatrixLocation != -1) GLES30.glUniformMatrix4fv(crScrollMatrixLocation, 1, false, crScrollMatrix, 0);
        if(this.geometrySideLocation != -1) GLES30.glUniform1f(geometrySideLocation, 10.0f);
        if(this.gammaLocation != -1) {
            final float[] origin = GeometryPresets.zeroVec3;
            GLES30.glUniform1f(gammaLocation, 1.0f);
        }
        // This needs buildGeometries to have stored at least one geometry, since defaultGeometryId
        // is assigned only then.
        if(this.defaultGeometryIdLocation != -1) GLES30.glUniform1i(defaultGeometryIdLocation, defaultGeometryId.getValue());
        if(this.defaultGeometryColorLocation != -1) GLES30.glUniform4fv(defaultGeometryColorLocation, 1, this.defaultGeometryColor, 0);

        if(this.textureLocation != -1) {
            // The texture is bound as an external OES texture on unit 0, and the sampler is
            // pointed at unit 0.
            GLES30.glActiveTexture(GLES30.GL_TEXTURE0);
            GLES30.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
            GLES30.glUniform1i(textureLocation, 0);
            GLUtils2.checkGlError();
        }

        //pass the geometry colors and ids each time we draw
        for(GeometryColorUniform style : GeometryPresets.allStyles) {
            if(style.colorLocation != -1) GLES30.glUniform4fv(style.colorLocation, 1, style.getColor(), 0);
            if(style.idLocation != -1) GLES30.glUniform1i(style.idLocation, style.getId());
        }

        //draw all meshes
        for(BaseGeometry geometry: geometriesById.values()) {
            // Each mesh draws with the program and uniforms set above.
            geometry.draw();
        }

        // Disable vertex arrays
        GLUtils2.disableVertexAttrib(positionAttribLocation);
        GLUtils2.disableVertexAttrib(texCoordsAttribLocation);
        GLUtils2.disableVertexAttrib(colorAttribLocation);
        GLUtils2.disableVertexAttrib(vertexTypeAttribLocation);
    }

    public void release() {
        // GL objects are released only when setupProgram has produced a program. The singleton is
        // cleared in every case, so the next create builds a new manager.
        if (this.programId != 0) {
            YBVRLog.log("GeometryManager-", "releasing the geometry...");
            GLES30.glDeleteProgram(this.programId);

            // The texture id handed to setupProgram is deleted here as well, but only when the
            // program uses uTexture.
            if(this.textureLocation != -1) {
                int[] textures = new int[1];
                textures[0] = this.textureId;
                GLES30.glDeleteTextures(1, textures, 0);
            }

            GLUtils2.disableVertexAttrib(positionAttribLocation);
            GLUtils2.disableVertexAttrib(texCoordsAttribLocation);
            GLUtils2.disableVertexAttrib(colorAttribLocation);
            GLUtils2.disableVertexAttrib(vertexTypeAttribLocation);

            for (BaseGeometry geometry : geometriesById.values()) {
                geometry.deleteBuffers();
            }
        }
        instance = null;
    }
}
