/*
 * Mutable 2D float vector. set, copyFrom, add, multiply and divide change this instance in place.
 * subtract returns a new vector, and length, distance and dot return scalars.
 */
package cameraapp.fisheyecamera.helper;

/**
 * Mathematical structure used to manage 2D coordinates.
 * 
 *
 */
public class Vector2
{

	public float x;
	public float y;

	private float square(float val)
	{
		return val * val;
	}

	public Vector2()
	{
	}

	public Vector2(float x, float y)
	{
		this.x = x;
		this.y = y;
	}

	public float length()
	{
		return (float) Math.sqrt(x * x + y * y);
	}

	public void copyFrom(Vector2 value)
	{
		x = value.x;
		y = value.y;
	}

	public float dot(Vector2 u)
	{
		return x * u.x + y * u.y;
	}

	public void set(float x, float y)
	{
		this.x = x;
		this.y = y;
	}

	public Vector2 subtract(Vector2 other)
	{
		return new Vector2(this.x - other.x, this.y - other.y);
	}

	/**
	 * Scales each component by its own factor: (2, 3) multiplied by (2, 0.5) gives (4, 1.5).
	 */
	public void multiply(float x, float y)
	{
		this.x *= x;
		this.y *= y;
	}

	public float distance(Vector2 other)
	{
		return (float) Math.sqrt(square(x - other.x) + square(y - other.y));
	}

	public void add(Vector2 u)
	{
		x += u.x;
		y += u.y;
	}

	public void add(float x, float y)
	{
		this.x += x;
		this.y += y;
	}

	public void divide(float value)
	{
		x /= value;
		y /= value;
	}

}
