/*
 * Takes a File's bare name and returns a helper call's result on it, given a dot character and an
 * empty string.
 */
package app.files;

import I3.l_2;

import P3.f_2;

import java.io.File;

/**
 * File logic related to file names.
 */
abstract class FileNames extends FileNameBase {
	
	public static String nameWithoutDots(File file) {
		l_2.e(file, "<this>");
		String name = file.getName();
		l_2.d(name, "name");
		return f_2.a0(name, '.', "");
	}
	
}
