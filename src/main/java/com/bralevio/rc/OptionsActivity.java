/*
 * Phone screen for options that supplies its layout, uses the options fragment as its large pane
 * and highlights OPTIONS in the bar.
 */
package com.bralevio.rc;

public class OptionsActivity extends PhoneActivity
{
	@Override
	protected LargePane getLargePane()
	{
		return (LargePane)getSupportFragmentManager().findFragmentById(R.id.main_options);
	}

	@Override
	protected int getLayoutRes()
	{
		return R.layout.options_activity;
	}

	@Override
	protected NavigationBar.NavOption getNavOption()
	{
		return NavigationBar.NavOption.OPTIONS;
	}
}
