/*
 * Estimates a head's pitch, yaw and roll in whole degrees from 2D face landmarks by fitting a
 * fixed 3D face model with OpenCV's solvePnP. Each evaluate method builds a pinhole camera matrix
 * from the image size, copies 6, 14 or 68 landmarks into image points in the same order as the
 * matching 3D model, seeds a rotation and translation, and solves for the pose. evaluatePose and
 * evaluatePose3 turn the rotation vector into angles through a quaternion in get_euler_angle,
 * while evaluatePose2 decomposes an [R|t] matrix instead. The constructor builds the 3D models,
 * and the camera matrix, distortion and image points are static fields that calls share and
 * overwrite.
 */
package com.lannelix.faceengine.core;

import com.jalralio.sdk.JalralioImageData;
import com.jalralio.sdk.JalralioPointF;
import com.lannelix.faceengine.bean.FacePose;

import java.util.ArrayList;
import java.util.List;

import org.opencv.calib3d.Calib3d;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfDouble;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.MatOfPoint3f;
import org.opencv.core.Point;
import org.opencv.core.Point3;

/**
 * Holds no per-instance state: every field is static, so all instances and all calls share the
 * same model points, camera matrix, distortion vector and image point buffer.
 */
public class HeadPosePnp {

    /**
     * The three 3D face models, keyed by point count. They stay null until the first constructor
     * call fills them, and each later construction rebuilds all three. The evaluate methods are
     * instance methods, so an instance, and with it these models, exists before any solve reads
     * them.
     */
    private static MatOfPoint3f object_pts_68,object_pts_6,object_pts_14;

    /**
     * Scratch buffer for the 2D landmarks of the current solve. Each evaluate method replaces it
     * only inside a matching num_points branch, so its contents always belong to the most recent
     * 6, 14 or 68 point call.
     */
    private static MatOfPoint2f image_pts;
    /**
     * Lazily created shared instance returned by getInstance; the public constructor can still
     * make more instances, which all share the static fields above.
     */
    private static HeadPosePnp sInstance;
    /**
     * Nine values laid out row by row for the 3x3 camera matrix; Init copies them into cam_matrix
     * starting at (0,0).
     */
    private static double[] K = {6.5308391993466671e+002, 0.0, 3.1950000000000000e+002,
            0.0, 6.5308391993466671e+002, 2.3950000000000000e+002,
            0.0, 0.0, 1.0};
    /**
     * Five values that fill the 5x1 distortion vector when Init runs, one per row of
     * dist_coeffs_mat.
     */
    private static double[] D = {7.0834633684407095e-002, 6.9140193737175351e-002, 0.0, 0.0,
            -1.3073460323689292e+000};

    /**
     * 3x3 double camera matrix handed to every solvePnP call. Each evaluate method writes its own
     * image-size-based values here before solving, so whatever Init stored is replaced before any
     * solve reads it.
     */
    private static Mat cam_matrix = new Mat(3,3, CvType.CV_64FC1);
    /**
     * Starts as an all-zero 5x1 vector, so until Init runs, solvePnP treats the landmarks as
     * undistorted.
     */
    private static Mat dist_coeffs_mat = Mat.zeros(5, 1, CvType.CV_64FC1);
    /**
     * Wraps dist_coeffs_mat for the solvePnP signature, which takes a MatOfDouble. Init rebuilds
     * this wrapper after writing the coefficients so the solver sees the new values.
     */
    private static MatOfDouble dist_coeffs = new MatOfDouble(dist_coeffs_mat);
    /**
     * Returns one shared instance, creating it on first use; the constructor runs at most once
     * through this path.
     */
    public static HeadPosePnp getInstance() {
        // The whole check-and-create step holds the class lock, so two threads calling at once
        // cannot both see null and construct twice.
        synchronized (HeadPosePnp.class) {
            if (sInstance == null) {
                sInstance = new HeadPosePnp();
            }
            return sInstance;
        }
    }

    /**
     * Loads the fixed camera matrix and distortion coefficients into the shared mats. Its effect
     * on solves is the distortion vector, because every evaluate method overwrites cam_matrix with
     * size-based values before calling solvePnP.
     */
    public static void Init(){
        // put at (0,0) with nine values fills the 3x3 matrix row-major: first three values go to
        // row 0, next three to row 1, last three to row 2.
        cam_matrix.put(0,0,K );

        // Fills the five rows of the 5x1 column in order from D.
        dist_coeffs_mat.put(0,0,D);
        // Rewraps the updated mat so the static MatOfDouble passed to solvePnP carries the new
        // coefficients.
        dist_coeffs = new MatOfDouble(dist_coeffs_mat);
    }

    /**
     * Builds the three 3D face models. Each array's order defines the pairing with landmarks:
     * solvePnP matches model point i with image point i, so any edit to one of these arrays must
     * be mirrored in the image point arrays of all three evaluate methods.
     */
    public HeadPosePnp(){
        // Six-point model. Its coordinates use a much larger scale than the 14 and 68 point sets;
        // rotation from solvePnP does not depend on a uniform model scale, but the translation it
        // returns does.
        Point3 object_pt_6[] =
                {
                        new Point3( 0.0, 0.0, 0.0),//17
                        new Point3( 0.0,-330.0,-65),//8
                        new Point3(-225.0, 170.0,-135),//36
                        new Point3( 225.0, 170.0, -135),//45
                        new Point3( -150.0, -150.0, -125),//48
                        new Point3( 150.0, -150.0, -125),//54
                };
        // MatOfPoint3f stores single-precision 3D points, so the double coordinates are narrowed
        // to float here.
        object_pts_6 = new MatOfPoint3f(object_pt_6);
        // Fourteen-point model on a small coordinate scale, with left and right entries mirrored
        // by the sign of x.
        Point3 object_pt_14[] =
                {
                        new Point3( 6.825897, 6.760612, 4.402142 ),     //31(17)
                        new Point3( 1.330353, 7.122144, 6.903745 ),     //32(21)
                        new Point3( -1.330353, 7.122144, 6.903745 ), //33(22)
                        new Point3( -6.825897, 6.760612, 4.402142 ), //34(26)
                        new Point3( 5.311432, 5.485328, 3.987654 ),     //35(36)
                        new Point3( 1.789930, 5.393625, 4.413414 ),     //36(39)
                        new Point3( -1.789930, 5.393625, 4.413414 ), //37(42)
                        new Point3( -5.311432, 5.485328, 3.987654 ), //38(45)
                        new Point3( 2.005628, 1.409845, 6.165652 ),     //43(31)
                        new Point3( -2.005628, 1.409845, 6.165652 ), //44(35)
                        new Point3( 2.774015, -2.080775, 5.048531),  //49(48)
                        new Point3( -2.774015, -2.080775, 5.048531), //50(54)
                        new Point3( 0.000000, -3.116408, 6.097667), //56(57)
                        new Point3( 0.000000, -7.415691, 4.070434),  //59(8)

                };
        // Later solves read this set when num_points is 14.
        object_pts_14 = new MatOfPoint3f(object_pt_14);
        // Sixty-eight-point model; entry i pairs with detect_points[i] in the 68 point branches,
        // since those copy landmarks straight through by index.
        Point3 object_pt_68[] =
                {
                        new Point3( -73.393523, -29.801432, -47.667532 ),//1(31)
                        new Point3( -72.775014, -10.949766, -45.909403),  //2
                        new Point3( -70.533638, 7.929818 , -44.842580),      //3
                        new Point3( -66.850058, 26.074280, -43.141114),      //4
                        new Point3( -59.790187, 42.564390, -38.635298),      //5
                        new Point3( -48.368973, 56.481080, -30.750622),      //6
                        new Point3( -34.121101, 67.246992, -18.456453),  //7
                        new Point3( -17.875411, 75.056892, -3.609035),       //8
                        new Point3(  0.098749, 77.061286, 0.881698),       //9
                        new Point3(  17.477031, 74.758448, -5.181201),      //10
                        new Point3(  32.648966, 66.929021, -19.176563),     //11
                        new Point3(  46.372358, 56.311389, -30.770570),      //12
                        new Point3(  57.343480, 42.419126, -37.628629),      //13
                        new Point3(  64.388482, 25.455880, -40.886309),      //14
                        new Point3(  68.212038, 6.990805, -42.281449),    //15
                        new Point3(  70.486405, -11.666193, -44.142567),      //16
                        new Point3(  71.375822, -30.365191, -47.140426),    //17
                        new Point3( -61.119406, -49.361602, -14.254422),     //18(18)
                        new Point3( -51.287588, -58.769795, -7.268147),       //19
                        new Point3( -37.804800, -61.996155, -0.442051),       //20
                        new Point3( -24.022754, -61.033399, 6.606501),       //21
                        new Point3( -11.635713, -56.686759, 11.967398),        //22
                        new Point3(  12.056636, -57.391033, 12.051204),    //23
                        new Point3(  25.106256, -61.902186, 7.315098),        //24
                        new Point3(  38.338588, -62.777713, 1.022953),        //25
                        new Point3(  51.191007, -59.302347, -5.349435),        //26
                        new Point3(  60.053851, -50.190255, -11.615746),        //27
                        new Point3(  0.653940, -42.193790, 13.380835),       //28(28)
                        new Point3(  0.804809, -30.993721, 21.150853),       //29
                        new Point3(  0.992204, -19.944596, 29.284036),       //30
                        new Point3(  1.226783, -8.414541, 36.948060),        //31
                        new Point3(-14.772472, 2.598255, 20.132003),        //32
                        new Point3(-7.180239, 4.751589, 23.536684),         //33
                        new Point3(  0.555920, 6.562900, 25.944448),         //34
                        new Point3(  8.272499, 4.661005, 23.695741),         //35
                        new Point3( 15.214351, 2.643046, 20.858157),         //36
                        new Point3(-46.047290, -37.471411, -7.037989),        //37(19)
                        new Point3(-37.674688, -42.730510, -3.021217),        //38
                        new Point3(-27.883856, -42.711517, -1.353629),        //39
                        new Point3(-19.648268, -36.754742, 0.111088),        //40
                        new Point3(-28.272965, -35.134493, 0.147273),        //41
                        new Point3(-38.082418, -34.919043, -1.476612),        //42
                        new Point3( 19.265868, -37.032306, 0.665746),       //43(25)
                        new Point3( 27.894191, -43.342445, -0.247660),        //44
                        new Point3( 37.437529, -43.110822, -1.696435),         //45
                        new Point3( 45.170805, -38.086515, -4.894163),        //46
                        new Point3( 38.196454, -35.532024, -0.282961),        //47
                        new Point3( 28.764989, -35.484289, 1.172675),         //48
                        new Point3( -28.916267, 28.612716, 2.240310),        //49(37)
                        new Point3( -17.533194, 22.172187, 15.934335),        //50
                        new Point3( -6.684590, 19.029051, 22.611355),        //51
                        new Point3( 0.381001, 20.721118, 23.748437),     //52
                        new Point3( 8.375443, 19.035460, 22.721995),        //53
                        new Point3( 18.876618, 22.394109, 15.610679),         //54
                        new Point3( 28.794412, 28.079924, 3.217393),       //55
                        new Point3( 19.057574, 36.298248, 14.987997),      //56
                        new Point3( 8.956375, 39.634575, 22.554245),        //57
                        new Point3( 0.381549, 40.395647, 23.591626),        //58
                        new Point3( -7.428895, 39.836405, 22.406106),        //59
                        new Point3( -18.160634, 36.677899, 15.121907),      //60
                        new Point3( -24.377490, 28.677771, 4.785684),       //61
                        new Point3( -6.897633, 25.475976, 20.893742 ),       //62(48)
                        new Point3( 0.340663, 26.014269, 22.220479),        //63
                        new Point3( 8.444722, 25.326198, 21.025520),        //64
                        new Point3( 24.474473, 28.323008, 5.712776),        //65
                        new Point3( 8.449166, 30.596216, 20.671489),         //66
                        new Point3( 0.205322, 31.408738, 21.903670),          //67
                        new Point3( -7.198266, 30.844876, 20.328022),    //68(54)
                };
        // After this line all three model sets are non-null and ready for the evaluate methods.
        object_pts_68 = new MatOfPoint3f(object_pt_68);
    }

    /*
    Get pitch/yaw/roll of the human head from landmark points.
    @num_points selects the 6, 14 or 68 point model
     */
    public FacePose evaluatePose(JalralioImageData img, JalralioPointF[] detect_points, int num_points)
    {
        //todo: need to calibrate accurately
        //use different strategy according to img size
        int image_width = img.width;
        int image_height = img.height;


        // Focal length in pixels is taken as the larger image side. Example: a 1280x720 image
        // gives focal 1280, cx 640, cy 360.
        double focal_length = Math.max(image_width,image_height);
        // The centre values use integer division, so an odd size is rounded down.
        // Example: width 641 gives cx 320.0, and for 640x480 the centre is (320, 240).
        double[] K_f = {focal_length, 0.0, image_width/2,
                0.0, focal_length, image_height/2,
                0.0, 0.0, 1.0};
        // Overwrites the shared camera matrix for this call; a concurrent call on another thread
        // would write the same static mat.
        cam_matrix.put(0,0,K_f);
        Mat rvec = new Mat(3,1,CvType.CV_64FC1);
        // Seed rotation vector. Because solvePnP is called with useExtrinsicGuess true, rvec and
        // tvec go in as a starting pose and come back holding the solution; the iterative solver
        // starts from them, and the EPnP calls write their own result into them.
        rvec.put(0,0,0.01891013,0.08560084,-3.14392813);

        // Allocated here but not read in this method.
        Mat rmat = new Mat(3,1,CvType.CV_64FC1);
        Mat tvec = new Mat(3,1,CvType.CV_64FC1);

        // Seed translation paired with the seed rotation above.
        tvec.put(0,0,-14.97821226,-10.62040383,-2053.03596872);
        // Only 6, 14 and 68 select a model. Any other value skips solvePnP, so the returned angles
        // come from the seed rvec: traced through get_euler_angle it gives pitch -3, yaw 1, roll
        // 180.
        if(num_points == 6)
        {
            // Landmarks picked for the six model points, in model order. detect_points must hold
            // at least 55 entries here, since index 54 is read; a shorter array throws
            // ArrayIndexOutOfBoundsException.
            Point image_pt_6[] =
                    {
                            new Point(detect_points[30].x, detect_points[30].y),//17
                            new Point(detect_points[8].x,  detect_points[8].y),//8
                            new Point(detect_points[36].x, detect_points[36].y),//36
                            new Point(detect_points[45].x, detect_points[45].y),//45
                            new Point(detect_points[48].x, detect_points[48].y),//48
                            new Point(detect_points[54].x, detect_points[54].y),//54
                    };
            // Replaces the shared image point buffer with this call's six points.
            image_pts = new MatOfPoint2f(image_pt_6);
            // EPnP solve on the six-point pair; the result lands in rvec and tvec, and only rvec
            // is used below.
            Calib3d.solvePnP(object_pts_6, image_pts, cam_matrix, dist_coeffs, rvec, tvec, true, Calib3d.SOLVEPNP_EPNP);
        }
        else if(num_points == 14)
        {
            // Fourteen landmarks in the order of object_pts_14. The highest index read is 57, so
            // detect_points needs at least 58 entries.
            Point image_pts_14[] =
                    {
                            new Point(detect_points[17].x, detect_points[17].y), //31
                            new Point(detect_points[21].x, detect_points[21].y), //32
                            new Point(detect_points[22].x, detect_points[22].y), //33
                            new Point(detect_points[26].x, detect_points[26].y), //34
                            new Point(detect_points[36].x, detect_points[36].y), //35
                            new Point(detect_points[39].x, detect_points[39].y), //36
                            new Point(detect_points[42].x, detect_points[42].y), //37
                            new Point(detect_points[45].x, detect_points[45].y), //38
                            new Point(detect_points[31].x, detect_points[31].y), //43
                            new Point(detect_points[35].x, detect_points[35].y), //44
                            new Point(detect_points[48].x, detect_points[48].y), //49
                            new Point(detect_points[54].x, detect_points[54].y), //50
                            new Point(detect_points[57].x, detect_points[57].y), //56
                            new Point(detect_points[8].x, detect_points[8].y),   //59
                    };
            image_pts = new MatOfPoint2f(image_pts_14);
            // Same solver and seed as the six-point branch, applied to the fourteen-point model.
            Calib3d.solvePnP(object_pts_14, image_pts, cam_matrix, dist_coeffs, rvec, tvec, true, Calib3d.SOLVEPNP_EPNP);
        }
        else if (num_points == 68)
        {
            // Straight copy of landmarks 0 through 67, matching object_pts_68 entry for entry;
            // detect_points must hold at least 68 points.
            Point image_pts_68[] =
                    {
                            new Point(detect_points[0].x, detect_points[0].y ),            //1(31)
                            new Point(detect_points[1].x, detect_points[1].y ),            //2
                            new Point(detect_points[2].x, detect_points[2].y ),            //3
                            new Point(detect_points[3].x, detect_points[3].y ),            //4
                            new Point(detect_points[4].x, detect_points[4].y ),            //5
                            new Point(detect_points[5].x, detect_points[5].y ),            //6
                            new Point(detect_points[6].x, detect_points[6].y ),            //7
                            new Point(detect_points[7].x, detect_points[7].y ),            //8
                            new Point(detect_points[8].x, detect_points[8].y ),            //9
                            new Point(detect_points[9].x, detect_points[9].y ),            //10
                            new Point(detect_points[10].x, detect_points[10].y ),        //11
                            new Point(detect_points[11].x, detect_points[11].y ),        //12
                            new Point(detect_points[12].x, detect_points[12].y  ),       //13
                            new Point(detect_points[13].x, detect_points[13].y ),        //14
                            new Point(detect_points[14].x, detect_points[14].y ),        //15
                            new Point(detect_points[15].x, detect_points[15].y ),        //16
                            new Point(detect_points[16].x, detect_points[16].y ),        //17
                            new Point(detect_points[17].x, detect_points[17].y ),        //18(18)
                            new Point(detect_points[18].x, detect_points[18].y ),        //19
                            new Point(detect_points[19].x, detect_points[19].y ),        //20
                            new Point(detect_points[20].x, detect_points[20].y ),        //21
                            new Point(detect_points[21].x, detect_points[21].y ),        //22
                            new Point(detect_points[22].x, detect_points[22].y ),        //23
                            new Point(detect_points[23].x, detect_points[23].y ),        //24
                            new Point(detect_points[24].x, detect_points[24].y ),        //25
                            new Point(detect_points[25].x, detect_points[25].y ),        //26
                            new Point(detect_points[26].x, detect_points[26].y ),        //27
                            new Point(detect_points[27].x, detect_points[27].y ),        //28(28)
                            new Point(detect_points[28].x, detect_points[28].y ),        //29
                            new Point(detect_points[29].x, detect_points[29].y ),        //30
                            new Point(detect_points[30].x, detect_points[30].y ),        //31
                            new Point(detect_points[31].x, detect_points[31].y ),        //32
                            new Point(detect_points[32].x, detect_points[32].y ),        //33
                            new Point(detect_points[33].x, detect_points[33].y ),        //34
                            new Point(detect_points[34].x, detect_points[34].y ),        //35
                            new Point(detect_points[35].x, detect_points[35].y ),        //36
                            new Point(detect_points[36].x, detect_points[36].y ),        //37(19)
                            new Point(detect_points[37].x, detect_points[37].y ),        //38
                            new Point(detect_points[38].x, detect_points[38].y ),        //39
                            new Point(detect_points[39].x, detect_points[39].y ),        //40
                            new Point(detect_points[40].x, detect_points[40].y ),        //41
                            new Point(detect_points[41].x, detect_points[41].y ),        //42
                            new Point(detect_points[42].x, detect_points[42].y ),        //43(25)
                            new Point(detect_points[43].x, detect_points[43].y ),        //44
                            new Point(detect_points[44].x, detect_points[44].y ),        //45
                            new Point(detect_points[45].x, detect_points[45].y ),        //46
                            new Point(detect_points[46].x, detect_points[46].y ),        //47
                            new Point(detect_points[47].x, detect_points[47].y ),        //48
                            new Point(detect_points[48].x, detect_points[48].y ),        //49(37)
                            new Point(detect_points[49].x, detect_points[49].y ),        //50
                            new Point(detect_points[50].x, detect_points[50].y ),        //51
                            new Point(detect_points[51].x, detect_points[51].y ),        //52
                            new Point(detect_points[52].x, detect_points[52].y ),        //53
                            new Point(detect_points[53].x, detect_points[53].y ),        //54
                            new Point(detect_points[54].x, detect_points[54].y ),        //55
                            new Point(detect_points[55].x, detect_points[55].y ),        //56
                            new Point(detect_points[56].x, detect_points[56].y ),        //57
                            new Point(detect_points[57].x, detect_points[57].y ),        //58
                            new Point(detect_points[58].x, detect_points[58].y ),        //59
                            new Point(detect_points[59].x, detect_points[59].y ),        //60
                            new Point(detect_points[60].x, detect_points[60].y ),        //61
                            new Point(detect_points[61].x, detect_points[61].y ),        //62(48)
                            new Point(detect_points[62].x, detect_points[62].y ),        //63
                            new Point(detect_points[63].x, detect_points[63].y ),        //64
                            new Point(detect_points[64].x, detect_points[64].y ),        //65
                            new Point(detect_points[65].x, detect_points[65].y ),        //66
                            new Point(detect_points[66].x, detect_points[66].y ),        //67
                            new Point(detect_points[67].x, detect_points[67].y ),        //68(54)
                    };
            image_pts = new MatOfPoint2f(image_pts_68);
            // EPnP solve over all 68 correspondences.
            Calib3d.solvePnP(object_pts_68, image_pts, cam_matrix, dist_coeffs, rvec, tvec, true, Calib3d.SOLVEPNP_EPNP);
        }
        // Converts the solved rotation vector to rounded degrees; tvec is discarded.
        return get_euler_angle(rvec);
    }


    /*
    Get pitch/yaw/roll of the human head from landmark points.
    @num_points selects the 6, 14 or 68 point model
     */
    public FacePose evaluatePose3(JalralioImageData img, JalralioPointF[] detect_points, int num_points)
    {
        //todo: need to calibrate accurately
        //use different strategy according to img size
        int image_width = img.width;
        int image_height = img.height;
        //相机参数

        double f = image_height/ (Math.tan(Math.PI / 6.0));
        // The principal point is the image centre, as in the other two methods.
        double[] K_f = {f, 0.0, image_width/2 ,
                0.0, f, image_height/2 ,
                0.0, 0.0, 1.0};
        // Same shared-matrix write as in evaluatePose, but with the focal length derived from
        // image height. Example: height 480 gives f = 480 / tan(pi/6), about 480 / 0.5774, roughly
        // 831.4, whereas evaluatePose would use max(width, height).
        cam_matrix.put(0,0,K_f);
        Mat rvec = new Mat(3,1,CvType.CV_64FC1);
        // Same seed pose as evaluatePose; it matters most in the 68-point branch below, which uses
        // the iterative solver.
        rvec.put(0,0,0.01891013,0.08560084,-3.14392813);

        Mat rmat = new Mat(3,1,CvType.CV_64FC1);
        Mat tvec = new Mat(3,1,CvType.CV_64FC1);

        tvec.put(0,0,-14.97821226,-10.62040383,-2053.03596872);
        // Any num_points other than 6, 14 or 68 skips the solve and returns the angles of the seed
        // rotation, as in evaluatePose.
        if(num_points == 6)
        {
            Point image_pt_6[] =
                    {
                            new Point(detect_points[30].x, detect_points[30].y),//鼻尖17
                            new Point(detect_points[8].x,  detect_points[8].y),//下巴8
                            new Point(detect_points[36].x, detect_points[36].y),//左眼角36
                            new Point(detect_points[45].x, detect_points[45].y),//右眼角45
                            new Point(detect_points[48].x, detect_points[48].y),//左嘴角48
                            new Point(detect_points[54].x, detect_points[54].y),//右嘴角54
                    };
            image_pts = new MatOfPoint2f(image_pt_6);
            // Six-point solve with EPnP, using the height-based focal length set above.
            Calib3d.solvePnP(object_pts_6, image_pts, cam_matrix, dist_coeffs, rvec, tvec, true, Calib3d.SOLVEPNP_EPNP);
        }
        else if(num_points == 14)
        {
            // Same fourteen-landmark selection as evaluatePose; requires at least 58 entries in
            // detect_points.
            Point image_pts_14[] =
                    {
                            new Point(detect_points[17].x, detect_points[17].y), //31
                            new Point(detect_points[21].x, detect_points[21].y), //32
                            new Point(detect_points[22].x, detect_points[22].y), //33
                            new Point(detect_points[26].x, detect_points[26].y), //34
                            new Point(detect_points[36].x, detect_points[36].y), //35
                            new Point(detect_points[39].x, detect_points[39].y), //36
                            new Point(detect_points[42].x, detect_points[42].y), //37
                            new Point(detect_points[45].x, detect_points[45].y), //38
                            new Point(detect_points[31].x, detect_points[31].y), //43
                            new Point(detect_points[35].x, detect_points[35].y), //44
                            new Point(detect_points[48].x, detect_points[48].y), //49
                            new Point(detect_points[54].x, detect_points[54].y), //50
                            new Point(detect_points[57].x, detect_points[57].y), //56
                            new Point(detect_points[8].x, detect_points[8].y),   //59
                    };
            image_pts = new MatOfPoint2f(image_pts_14);
            // EPnP on the fourteen-point model.
            Calib3d.solvePnP(object_pts_14, image_pts, cam_matrix, dist_coeffs, rvec, tvec, true, Calib3d.SOLVEPNP_EPNP);
        }
        else if (num_points == 68)
        {
            // Same index-for-index copy of 68 landmarks as in evaluatePose.
            Point image_pts_68[] =
                    {
                            new Point(detect_points[0].x, detect_points[0].y ),            //1(31)
                            new Point(detect_points[1].x, detect_points[1].y ),            //2
                            new Point(detect_points[2].x, detect_points[2].y ),            //3
                            new Point(detect_points[3].x, detect_points[3].y ),            //4
                            new Point(detect_points[4].x, detect_points[4].y ),            //5
                            new Point(detect_points[5].x, detect_points[5].y ),            //6
                            new Point(detect_points[6].x, detect_points[6].y ),            //7
                            new Point(detect_points[7].x, detect_points[7].y ),            //8
                            new Point(detect_points[8].x, detect_points[8].y ),            //9
                            new Point(detect_points[9].x, detect_points[9].y ),            //10
                            new Point(detect_points[10].x, detect_points[10].y ),        //11
                            new Point(detect_points[11].x, detect_points[11].y ),        //12
                            new Point(detect_points[12].x, detect_points[12].y  ),       //13
                            new Point(detect_points[13].x, detect_points[13].y ),        //14
                            new Point(detect_points[14].x, detect_points[14].y ),        //15
                            new Point(detect_points[15].x, detect_points[15].y ),        //16
                            new Point(detect_points[16].x, detect_points[16].y ),        //17
                            new Point(detect_points[17].x, detect_points[17].y ),        //18(18)
                            new Point(detect_points[18].x, detect_points[18].y ),        //19
                            new Point(detect_points[19].x, detect_points[19].y ),        //20
                            new Point(detect_points[20].x, detect_points[20].y ),        //21
                            new Point(detect_points[21].x, detect_points[21].y ),        //22
                            new Point(detect_points[22].x, detect_points[22].y ),        //23
                            new Point(detect_points[23].x, detect_points[23].y ),        //24
                            new Point(detect_points[24].x, detect_points[24].y ),        //25
                            new Point(detect_points[25].x, detect_points[25].y ),        //26
                            new Point(detect_points[26].x, detect_points[26].y ),        //27
                            new Point(detect_points[27].x, detect_points[27].y ),        //28(28)
                            new Point(detect_points[28].x, detect_points[28].y ),        //29
                            new Point(detect_points[29].x, detect_points[29].y ),        //30
                            new Point(detect_points[30].x, detect_points[30].y ),        //31
                            new Point(detect_points[31].x, detect_points[31].y ),        //32
                            new Point(detect_points[32].x, detect_points[32].y ),        //33
                            new Point(detect_points[33].x, detect_points[33].y ),        //34
                            new Point(detect_points[34].x, detect_points[34].y ),        //35
                            new Point(detect_points[35].x, detect_points[35].y ),        //36
                            new Point(detect_points[36].x, detect_points[36].y ),        //37(19)
                            new Point(detect_points[37].x, detect_points[37].y ),        //38
                            new Point(detect_points[38].x, detect_points[38].y ),        //39
                            new Point(detect_points[39].x, detect_points[39].y ),        //40
                            new Point(detect_points[40].x, detect_points[40].y ),        //41
                            new Point(detect_points[41].x, detect_points[41].y ),        //42
                            new Point(detect_points[42].x, detect_points[42].y ),        //43(25)
                            new Point(detect_points[43].x, detect_points[43].y ),        //44
                            new Point(detect_points[44].x, detect_points[44].y ),        //45
                            new Point(detect_points[45].x, detect_points[45].y ),        //46
                            new Point(detect_points[46].x, detect_points[46].y ),        //47
                            new Point(detect_points[47].x, detect_points[47].y ),        //48
                            new Point(detect_points[48].x, detect_points[48].y ),        //49(37)
                            new Point(detect_points[49].x, detect_points[49].y ),        //50
                            new Point(detect_points[50].x, detect_points[50].y ),        //51
                            new Point(detect_points[51].x, detect_points[51].y ),        //52
                            new Point(detect_points[52].x, detect_points[52].y ),        //53
                            new Point(detect_points[53].x, detect_points[53].y ),        //54
                            new Point(detect_points[54].x, detect_points[54].y ),        //55
                            new Point(detect_points[55].x, detect_points[55].y ),        //56
                            new Point(detect_points[56].x, detect_points[56].y ),        //57
                            new Point(detect_points[57].x, detect_points[57].y ),        //58
                            new Point(detect_points[58].x, detect_points[58].y ),        //59
                            new Point(detect_points[59].x, detect_points[59].y ),        //60
                            new Point(detect_points[60].x, detect_points[60].y ),        //61
                            new Point(detect_points[61].x, detect_points[61].y ),        //62(48)
                            new Point(detect_points[62].x, detect_points[62].y ),        //63
                            new Point(detect_points[63].x, detect_points[63].y ),        //64
                            new Point(detect_points[64].x, detect_points[64].y ),        //65
                            new Point(detect_points[65].x, detect_points[65].y ),        //66
                            new Point(detect_points[66].x, detect_points[66].y ),        //67
                            new Point(detect_points[67].x, detect_points[67].y ),        //68(54)
                    };
            image_pts = new MatOfPoint2f(image_pts_68);
            // The 68-point branch here uses SOLVEPNP_ITERATIVE, so the seeded rvec and tvec act as
            // the starting pose for the refinement rather than being replaced outright.
            Calib3d.solvePnP(object_pts_68, image_pts, cam_matrix, dist_coeffs, rvec, tvec, true, Calib3d.SOLVEPNP_ITERATIVE);
        }
        // Same quaternion-based conversion as evaluatePose.
        return get_euler_angle(rvec);
    }



    /*
    Get pitch/yaw/roll of the human head from landmark points by decomposing the projection matrix.
    @num_points selects the 6, 14 or 68 point model
     */
    public FacePose evaluatePose2(JalralioImageData img, JalralioPointF[] detect_points, int num_points)
    {
        //todo: need to calibrate accurately
        //use different strategy according to img size
        int image_width = img.width;
        int image_height = img.height;

        // Camera setup matches evaluatePose: focal length is the larger side and the centre uses
        // integer halves, e.g. 641x480 gives focal 641, cx 320, cy 240.
        double focal_length = Math.max(image_width,image_height);
        double[] K_f = {focal_length, 0.0, image_width/2,
                0.0, focal_length, image_height/2,
                0.0, 0.0, 1.0};
        // Overwrites the shared camera matrix before solving, as in the other two methods.
        cam_matrix.put(0,0,K_f);

        Mat rvec = new Mat(3,1,CvType.CV_64FC1);
        // Seed rotation; if num_points selects no branch, this seed is what gets decomposed below.
        rvec.put(0,0,0.01891013,0.08560084,-3.14392813);
        Mat rmat = new Mat(3,1,CvType.CV_64FC1);
        Mat tvec = new Mat(3,1,CvType.CV_64FC1);

        tvec.put(0,0,-14.97821226,-10.62040383,-2053.03596872);
        // Landmark selection and solving are identical to evaluatePose; only the angle extraction
        // after the branches differs.
        if(num_points == 6)
        {
            Point image_pt_6[] =
                    {
                            new Point(detect_points[30].x, detect_points[30].y),//17
                            new Point(detect_points[8].x,  detect_points[8].y),//8
                            new Point(detect_points[36].x, detect_points[36].y),//36
                            new Point(detect_points[45].x, detect_points[45].y),//45
                            new Point(detect_points[48].x, detect_points[48].y),//48
                            new Point(detect_points[54].x, detect_points[54].y),//54
                    };
            image_pts = new MatOfPoint2f(image_pt_6);
            // EPnP six-point solve.
            Calib3d.solvePnP(object_pts_6, image_pts, cam_matrix, dist_coeffs, rvec, tvec, true, Calib3d.SOLVEPNP_EPNP);
        }
        else if(num_points == 14)
        {
            Point image_pts_14[] =
                    {
                            new Point(detect_points[17].x, detect_points[17].y), //31
                            new Point(detect_points[21].x, detect_points[21].y), //32
                            new Point(detect_points[22].x, detect_points[22].y), //33
                            new Point(detect_points[26].x, detect_points[26].y), //34
                            new Point(detect_points[36].x, detect_points[36].y), //35
                            new Point(detect_points[39].x, detect_points[39].y), //36
                            new Point(detect_points[42].x, detect_points[42].y), //37
                            new Point(detect_points[45].x, detect_points[45].y), //38
                            new Point(detect_points[31].x, detect_points[31].y), //43
                            new Point(detect_points[35].x, detect_points[35].y), //44
                            new Point(detect_points[48].x, detect_points[48].y), //49
                            new Point(detect_points[54].x, detect_points[54].y), //50
                            new Point(detect_points[57].x, detect_points[57].y), //56
                            new Point(detect_points[8].x, detect_points[8].y),   //59
                    };
            image_pts = new MatOfPoint2f(image_pts_14);
            // EPnP fourteen-point solve.
            Calib3d.solvePnP(object_pts_14, image_pts, cam_matrix, dist_coeffs, rvec, tvec, true, Calib3d.SOLVEPNP_EPNP);
        }
        else if (num_points == 68)
        {
            Point image_pts_68[] =
                    {
                            new Point(detect_points[0].x, detect_points[0].y ),            //1(31)
                            new Point(detect_points[1].x, detect_points[1].y ),            //2
                            new Point(detect_points[2].x, detect_points[2].y ),            //3
                            new Point(detect_points[3].x, detect_points[3].y ),            //4
                            new Point(detect_points[4].x, detect_points[4].y ),            //5
                            new Point(detect_points[5].x, detect_points[5].y ),            //6
                            new Point(detect_points[6].x, detect_points[6].y ),            //7
                            new Point(detect_points[7].x, detect_points[7].y ),            //8
                            new Point(detect_points[8].x, detect_points[8].y ),            //9
                            new Point(detect_points[9].x, detect_points[9].y ),            //10
                            new Point(detect_points[10].x, detect_points[10].y ),        //11
                            new Point(detect_points[11].x, detect_points[11].y ),        //12
                            new Point(detect_points[12].x, detect_points[12].y  ),       //13
                            new Point(detect_points[13].x, detect_points[13].y ),        //14
                            new Point(detect_points[14].x, detect_points[14].y ),        //15
                            new Point(detect_points[15].x, detect_points[15].y ),        //16
                            new Point(detect_points[16].x, detect_points[16].y ),        //17
                            new Point(detect_points[17].x, detect_points[17].y ),        //18(18)
                            new Point(detect_points[18].x, detect_points[18].y ),        //19
                            new Point(detect_points[19].x, detect_points[19].y ),        //20
                            new Point(detect_points[20].x, detect_points[20].y ),        //21
                            new Point(detect_points[21].x, detect_points[21].y ),        //22
                            new Point(detect_points[22].x, detect_points[22].y ),        //23
                            new Point(detect_points[23].x, detect_points[23].y ),        //24
                            new Point(detect_points[24].x, detect_points[24].y ),        //25
                            new Point(detect_points[25].x, detect_points[25].y ),        //26
                            new Point(detect_points[26].x, detect_points[26].y ),        //27
                            new Point(detect_points[27].x, detect_points[27].y ),        //28(28)
                            new Point(detect_points[28].x, detect_points[28].y ),        //29
                            new Point(detect_points[29].x, detect_points[29].y ),        //30
                            new Point(detect_points[30].x, detect_points[30].y ),        //31
                            new Point(detect_points[31].x, detect_points[31].y ),        //32
                            new Point(detect_points[32].x, detect_points[32].y ),        //33
                            new Point(detect_points[33].x, detect_points[33].y ),        //34
                            new Point(detect_points[34].x, detect_points[34].y ),        //35
                            new Point(detect_points[35].x, detect_points[35].y ),        //36
                            new Point(detect_points[36].x, detect_points[36].y ),        //37(19)
                            new Point(detect_points[37].x, detect_points[37].y ),        //38
                            new Point(detect_points[38].x, detect_points[38].y ),        //39
                            new Point(detect_points[39].x, detect_points[39].y ),        //40
                            new Point(detect_points[40].x, detect_points[40].y ),        //41
                            new Point(detect_points[41].x, detect_points[41].y ),        //42
                            new Point(detect_points[42].x, detect_points[42].y ),        //43(25)
                            new Point(detect_points[43].x, detect_points[43].y ),        //44
                            new Point(detect_points[44].x, detect_points[44].y ),        //45
                            new Point(detect_points[45].x, detect_points[45].y ),        //46
                            new Point(detect_points[46].x, detect_points[46].y ),        //47
                            new Point(detect_points[47].x, detect_points[47].y ),        //48
                            new Point(detect_points[48].x, detect_points[48].y ),        //49(37)
                            new Point(detect_points[49].x, detect_points[49].y ),        //50
                            new Point(detect_points[50].x, detect_points[50].y ),        //51
                            new Point(detect_points[51].x, detect_points[51].y ),        //52
                            new Point(detect_points[52].x, detect_points[52].y ),        //53
                            new Point(detect_points[53].x, detect_points[53].y ),        //54
                            new Point(detect_points[54].x, detect_points[54].y ),        //55
                            new Point(detect_points[55].x, detect_points[55].y ),        //56
                            new Point(detect_points[56].x, detect_points[56].y ),        //57
                            new Point(detect_points[57].x, detect_points[57].y ),        //58
                            new Point(detect_points[58].x, detect_points[58].y ),        //59
                            new Point(detect_points[59].x, detect_points[59].y ),        //60
                            new Point(detect_points[60].x, detect_points[60].y ),        //61
                            new Point(detect_points[61].x, detect_points[61].y ),        //62(48)
                            new Point(detect_points[62].x, detect_points[62].y ),        //63
                            new Point(detect_points[63].x, detect_points[63].y ),        //64
                            new Point(detect_points[64].x, detect_points[64].y ),        //65
                            new Point(detect_points[65].x, detect_points[65].y ),        //66
                            new Point(detect_points[66].x, detect_points[66].y ),        //67
                            new Point(detect_points[67].x, detect_points[67].y ),        //68(54)
                    };
            image_pts = new MatOfPoint2f(image_pts_68);
            // EPnP solve over all 68 points, the same call as in evaluatePose.
            Calib3d.solvePnP(object_pts_68, image_pts, cam_matrix, dist_coeffs, rvec, tvec, true, Calib3d.SOLVEPNP_EPNP);
        }

        // Output buffers for the decomposition. cam, rot and dis receive the decomposed camera,
        // rotation and translation parts and are not read afterwards; only euler is used.
        Mat projMatrix  = new Mat(3,4,CvType.CV_64FC1);
        Mat euler = new Mat(3,1,CvType.CV_64FC1);
        Mat cam = new Mat(3,3,CvType.CV_64FC1);
        Mat rot = new Mat(3,3,CvType.CV_64FC1);
        Mat dis = new Mat(3,1,CvType.CV_64FC1);
        // Build the [R|t] projection matrix and decompose it to get the euler angles in degrees
        Calib3d.Rodrigues(rvec, rmat);
        // Rodrigues turns the 3x1 rvec into a 3x3 rotation in rmat, replacing its 3x1 allocation.
        // hconcat then needs rmat and tvec to share row count and type, which holds since both are
        // 3-row double mats.
        List<Mat> list = new ArrayList<Mat>();
        list.add(rmat);
        list.add(tvec);
        // Joins the 3x3 rotation and 3x1 translation into the 3x4 [R|t] matrix.
        Core.hconcat(list, projMatrix);
        // decomposeProjectionMatrix returns the rotation angles in degrees in its last argument;
        // the three empty mats take the per-axis rotation matrices, which are not used.
        Calib3d.decomposeProjectionMatrix(projMatrix,cam,rot,dis,new Mat(),new Mat(),new Mat(),euler);
        FacePose angle = new FacePose();
        // Maps euler rows to pose fields: row 0 becomes pitch, row 1 yaw, row 2 roll.
        double y =  euler.get(1,0)[0],
                p =  euler.get(0,0)[0],
                r =  euler.get(2,0)[0];
        // Rounds to the nearest whole degree, half values upward; e.g. 12.5 becomes 13 and -12.5
        // becomes -12.
        angle.roll = Math.round(r);
        angle.yaw = Math.round(y);
        angle.pitch = Math.round(p);
        return angle;
    }

    /**
     * Converts an axis-angle rotation vector to pitch, yaw and roll by first forming a unit
     * quaternion and then applying the standard quaternion-to-Euler formulas, returning each angle
     * rounded to whole degrees.
     */
    private FacePose get_euler_angle(Mat rvec)
    {
        // The vector's length is the rotation angle in radians and its direction is the rotation
        // axis, so the unit axis is rvec / theta.
        double theta = Core.norm(rvec, Core.NORM_L2); //Rodrigues公式里的2范数
        double w, x, y, z;
        // Quaternion scalar part, cos of half the angle.
        w = Math.cos(theta / 2);
        // Vector part is the unit axis times sin of half the angle. If rvec is all zero, theta is
        // 0 and these divisions give NaN; the NaN then flows through atan2 and asin, and
        // Math.round(NaN) yields 0 for all three angles.
        x = Math.sin(theta / 2) * rvec.get(0, 0)[0] / theta; //rvec是3X1的rotation vector
        y = Math.sin(theta / 2) * rvec.get(1, 0)[0] / theta;
        z = Math.sin(theta / 2) * rvec.get(2, 0)[0] / theta;
        // y squared is reused by both the pitch and roll denominators.
        double ysqr = y * y;
        //pitch (x-axis rotation)
        double t0 = 2.0 * (w * x + y * z);
        // t0 and t1 are the sine and cosine terms of the x-axis angle; atan2 uses both signs to
        // return the full range from -180 to 180 degrees.
        double t1 = 1.0 - 2.0 * (x * x + ysqr);

        // Worked example with the seed rvec (0.0189, 0.0856, -3.1439): theta is about 3.1452,
        // giving w about -0.0018, x 0.0060, y 0.0272, z -0.9996; then t0 is about -0.0544 and t1
        // about 0.9984, so pitch is about -0.0545 rad, or -3 degrees after rounding.
        double pitch = Math.atan2(t0, t1);

        //yaw(y - axis rotation)
        double t2 = 2.0 * (w * y - z * x);
        // Rounding in the quaternion can push t2 a hair past 1 or -1, where Math.asin would return
        // NaN; clamping keeps yaw at exactly plus or minus 90 degrees instead. A NaN t2 passes
        // both checks unchanged.
        if (t2 > 1.0)
            t2 = 1.0;
        if (t2 < -1.0)
            t2 = -1.0;
        // asin limits yaw to the range -90 to 90 degrees. With the seed rvec, t2 is about 0.0119,
        // giving yaw about 0.68 degrees, which rounds to 1.
        double yaw = Math.asin(t2);

        //roll (z-axis rotation)
        double t3 = 2.0 * (w * z + x * y);
        double t4 = 1.0 - 2.0 * (ysqr + z * z);
        // With the seed rvec, t3 is about 0.0039 and t4 about -0.9999, so atan2 lands near pi
        // minus 0.0039, about 179.8 degrees, which rounds to 180.
        double roll = Math.atan2(t3, t4);

        // A new FacePose is returned on each call, so callers never share a result object.
        FacePose angle = new FacePose();

        // Radians to degrees, then rounding to the nearest integer; e.g. 0.7854 rad becomes 45.0
        // and then 45.
        angle.roll = Math.round(roll * 180 / Math.PI);
        angle.yaw = Math.round(yaw * 180 / Math.PI);
        angle.pitch = Math.round(pitch * 180 / Math.PI);

        return angle;
    }

}
