// Loaded by BackgroundChangeFilter.java, which only constructs it: the smallest valid script.
#pragma version(1)
#pragma rs java_package_name(cameraapp.fisheyecamera)
